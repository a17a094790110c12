/*
 * Lists a survey's measured shots in a RecyclerView. Points whose isShotTo is true use the
 * centerline layout, and the others use the splay layout. A splay is shown only while the point
 * returned by its getPrev is expanded. All position math walks the points vector and skips hidden
 * splays, so adapter positions differ from vector indices whenever splays are collapsed. Rows
 * color their id box by the listener's active and selected uids, and tapping the box changes the
 * selection. Context menus hand the pressed point and position to the DataTable fragment. The
 * listener is cast to Activity for colors and menus, so it must be one.
 */
package com.lanroto.qave.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanroto.qave.R;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.fragment.DataTable;
import com.lanroto.qave.intrface.SurveyI;

import java.util.Locale;
import java.util.Vector;

public class MeasureDataTable extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private DataTable context;
    private SurveyI listener;
    private Vector<MeasurePoint> points;

    /**
     * Row kinds, with the int view-type values that RecyclerView passes back into
     * onCreateViewHolder.
     */
    private enum Type {
        CENTERLINE(0),
        SPLAY(1);

        private final int value ;

        private Type(int p_Value) {
            this.value = p_Value ;
        }
    }

    public MeasureDataTable(Vector<MeasurePoint> points, DataTable context, SurveyI listener) {
        this.points = points;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == Type.CENTERLINE.value) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.measure_data_row_centerline, parent, false);
            return new MeasureDataCenterlineRow(v);
        }

        if (viewType == Type.SPLAY.value) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.measure_data_row_splay, parent, false);
            return new MeasureDataRow(v);
        }

        // getItemViewType only returns 0 or 1, so this is reached only for other view types.
        throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final MeasurePoint measurePoint = getItem(position);
        // Both holder classes are MeasureDataRow, so the shared fields are filled through this
        // cast, and the centerline extras are filled further down.
        MeasureDataRow holderR = (MeasureDataRow) holder;

        holderR.measurePoint = measurePoint;

        holderR.dataDistance.setText(String.format(Locale.ROOT, "%.3f", measurePoint.getDistance()));
        holderR.dataAzimuth.setText(String.format(Locale.ROOT, "%.2f", measurePoint.getAzimuth()));
        holderR.dataInclination.setText(String.format(Locale.ROOT, "%.2f", measurePoint.getInclination()));

        holderR.dataDescription.setText(measurePoint.getDescription());
        // GONE collapses an empty description so it takes no space in the row.
        holderR.dataDescription.setVisibility(measurePoint.getDescription().equals("") ? View.GONE : View.VISIBLE);

        GradientDrawable idBackground = (GradientDrawable) holderR.idBox.getBackground();
        // Active takes precedence over selected; rows that are neither fall back to the centerline
        // or splay color.
        if (listener.getActivePointUid() == measurePoint.getUid()) {
            idBackground.setColor(ContextCompat.getColor((Activity) listener, R.color.point_active));
        } else if (listener.getSelectedPointUid() == measurePoint.getUid()) {
            idBackground.setColor(ContextCompat.getColor((Activity) listener, R.color.point_selected));
        } else if (holder instanceof MeasureDataCenterlineRow) {
            // centerline color
            idBackground.setColor(ContextCompat.getColor((Activity) listener, R.color.black_transparent));
        } else {
            idBackground.setColor(ContextCompat.getColor((Activity) listener, R.color.divider));
        }

        // if it is centerline
        if (holder instanceof MeasureDataCenterlineRow) {
            MeasureDataCenterlineRow holderC = (MeasureDataCenterlineRow) holder;
            holderC.dataLabel.setText(measurePoint.getLabel());
            holderC.dataLabel.setVisibility(measurePoint.getLabel().equals("") ? View.GONE : View.VISIBLE);
            holderC.dataNumber.setText(measurePoint.getStringId());

            holderC.dataFrom.setText(measurePoint.getStart());
            holderC.dataTo.setText(measurePoint.getEnd());
            // Exactly one of From and To is bold: To normally, and From when the shot is reversed.
            holderC.dataFrom.setTypeface(null, measurePoint.isReversed() ? Typeface.BOLD : Typeface.NORMAL);
            holderC.dataTo.setTypeface(null, !measurePoint.isReversed() ? Typeface.BOLD : Typeface.NORMAL);

            // toggle expand/collapse button
            if (measurePoint.hasSplays()) {
                holderC.toggleExpanded.setVisibility(View.VISIBLE);
                RotateAnimation anim;
                if (measurePoint.isExpanded()) {
                    // Each bind replays a rotation ending at the current state: 180 degrees when
                    // expanded, 0 when collapsed. setFillAfter keeps that end angle.
                    anim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                } else {
                    anim = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                }
                anim.setFillAfter(true);
                holderC.toggleExpanded.startAnimation(anim);
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so rows without splays stay
                // aligned.
                holderC.toggleExpanded.setVisibility(View.INVISIBLE);
            }
        } else {
            // setAlpha needs API 11. Splays used to compute an average are drawn at half opacity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (measurePoint.wasUsedToAverage()) {
                    holderR.row.setAlpha(0.5f);
                } else {
                    holderR.row.setAlpha(1.0f);
                }
            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        MeasurePoint p = getItem(position);

        return p.isShotTo() ? Type.CENTERLINE.value : Type.SPLAY.value;
    }

    @Override
    public int getItemCount() {
        // Counts visible points only. For example, a collapsed centerline followed by two splays,
        // then two more centerlines, gives 3 out of 5.
        int size = 0;

        for (int i  = 0; i < points.size(); i++) {
            if (isItemVisible(i)) size++;
        }

        return size;
    }

    /**
     * Maps an adapter position to a vector element by counting visible points until position+1
     * have been seen; i ends one past the match. With visibility [yes, no, yes] and position 1, p
     * becomes 1 at index 0, index 1 is skipped, p becomes 2 at index 2, and points[2] is returned.
     */
    private MeasurePoint getItem(int position) {
        int p = 0;
        int i = 0;

        while (p <= position) {
            if (isItemVisible(i)) p++;
            i++;
        }

        return points.get(i - 1);
    }

    public int getActivePointPosition() {
        return getPointPosition(listener.getActivePointUid());
    }

    /**
     * The inverse of getItem: counts the visible points before the one with this uid. With
     * visibility [yes, no, yes] and the uid of points[2], the result is 1. If no uid matches, the
     * result is the total visible count.
     */
    public int getPointPosition(long uid) {
        int p = 0, i = 0;

        while (i < points.size()) {
            MeasurePoint current = points.get(i);

            if (current.getUid() == uid) break;
            if (isItemVisible(i++)) p++;
        }

        return p;
    }

    private boolean isItemVisible(int index) {
        MeasurePoint current = points.get(index);

        // A shot-to point is always listed. Any other point is listed only while its getPrev point
        // is expanded, so getPrev must not be null for splays.
        return (current.isShotTo() || current.getPrev().isExpanded());
    }

    /** view holder for a measured shot row */
    class MeasureDataRow extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        MeasurePoint measurePoint;
        @BindView(R.id.pointId) View idBox;
        @BindView(R.id.textView_distance) TextView dataDistance;
        @BindView(R.id.textView_azimuth) TextView dataAzimuth;
        @BindView(R.id.textView_inclination) TextView dataInclination;
        @BindView(R.id.textView_pointDescription) TextView dataDescription;
        @BindView(R.id.measure_row) LinearLayout row;

        MeasureDataRow(View row) {
            super(row);
            // Registered on the row root, so a long press anywhere on the row opens the
            // measurement menu.
            row.setOnCreateContextMenuListener(this);

            ButterKnife.bind(this, row);
        }

        @OnClick(R.id.pointId)
        void selectPoint(View v) {
            // Tapping the active point clears the selection with -1; any other point becomes the
            // selected one.
            listener.setSelectedPointUid(
                    listener.getActivePointUid() == measurePoint.getUid() ? -1 : measurePoint.getUid()
            );

            // A full refresh is needed because the previously selected row must lose its color,
            // and its position is not tracked here.
            notifyDataSetChanged();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            ((Activity) listener).getMenuInflater().inflate(R.menu.measure_context_menu, menu);

            // Counts visible rows only. Position 0 is the first row, where reverse, remove,
            // move-to-active and toggle are hidden.
            int clickedPosition = getAdapterPosition();

            // submit selected point and position to the fragment
            context.selectedMeasurePoint = measurePoint;
            // These fragment fields are set before the menu shows, so the fragment's item handler
            // knows which point and row were pressed.
            context.selectedPosition = clickedPosition;
            boolean isShotTo = measurePoint.isShotTo();

            // set visible menu items
            menu.findItem(R.id.reverse_shot).setVisible(isShotTo && clickedPosition > 0);
            menu.findItem(R.id.set_active_point).setVisible(isShotTo);
            menu.findItem(R.id.remove_shot).setVisible(clickedPosition > 0);
            menu.findItem(R.id.move_shot_to_active)
                    .setVisible(clickedPosition > 0 && listener.getActivePointUid() != measurePoint.getUid());
            menu.findItem(R.id.move_splays_to_active).setVisible(isShotTo);
            menu.findItem(R.id.toggle_centerline)
                    .setTitle(!isShotTo && !measurePoint.wasUsedToAverage() ? R.string.set_shot_to : R.string.set_splay)
                    .setVisible(clickedPosition > 0);
            menu.findItem(R.id.edit_shot).setVisible(!measurePoint.wasUsedToAverage());
        }
    }

    class MeasureDataCenterlineRow extends MeasureDataRow {
        @BindView(R.id.textView_pointLabel) TextView dataLabel;
        @BindView(R.id.textView_pointNumber) TextView dataNumber;
        @BindView(R.id.textView_shotFrom) TextView dataFrom;
        @BindView(R.id.textView_shotTo) TextView dataTo;
        @BindView(R.id.button_expandCollapse) View toggleExpanded;

        MeasureDataCenterlineRow(View row) {
            // ButterKnife.bind in the superclass constructor uses this object's runtime class, so
            // the centerline binding with its extra fields is the one applied.
            super(row);
        }

        @OnClick(R.id.button_expandCollapse)
        void toggleSplaysView(View v) {
            // A point without splays has nothing to expand.
            if (!measurePoint.hasSplays()) return;

            Animation anim;

            if (measurePoint.isExpanded()) {
                anim = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            } else {
                anim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }

            anim.setFillAfter(true);
            anim.setDuration(300);
            v.startAnimation(anim);

            // The state is flipped before refreshing, so getItemCount and getItem already see the
            // new visibility.
            measurePoint.toggleExpanded(!measurePoint.isExpanded());
            refreshFromPoint(measurePoint.getUid());
        }
    }

    /**
     * Rebinds every row after uid's position, then the whole range from 0 using the new count.
     * The count the view had before is not kept, so the rows added or removed are announced as a
     * change of the whole set.
     */
    public void refreshFromPoint(long uid) {
        int position = getPointPosition(uid);

        // getItemCount is re-read on each test, so the bound is the count after the toggle.
        for (int i = position + 1; i < getItemCount(); i++) {
            notifyItemChanged(i);
        }

        notifyDataSetChanged();

        notifyItemRangeChanged(0, getItemCount());
    }
}
