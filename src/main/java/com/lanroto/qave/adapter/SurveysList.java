/*
 * Feeds a RecyclerView that shows one cave header followed by one row per survey. Row 0 is always
 * the header and row n shows list element n-1. The header formats the cave's area, description,
 * position and altitude, with the coordinate style read once from shared preferences in the
 * constructor. Tapping a survey row shows its loader and opens the survey screen through the
 * listener. A long press opens a context menu and records that survey on the CaveDetails fragment.
 */
package com.lanroto.qave.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lanroto.qave.R;
import com.lanroto.qave.activity.App;
import com.lanroto.qave.common.Units;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.data.Survey;
import com.lanroto.qave.fragment.CaveDetails;

import java.util.List;
import java.util.Locale;

public class SurveysList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private List<Survey> surseys;
    private Cave cave;
    private CaveDetails.OnCaveDetailsFragmentInteractionListener listener;
    private CaveDetails context;
    private int geoDatumType;

    /**
     * listener is cast to Activity here and in the bind and menu code, and to App when a survey
     * opens, so it has to be both.
     */
    public SurveysList(List<Survey> surseys, Cave cave, CaveDetails context, CaveDetails.OnCaveDetailsFragmentInteractionListener listener) {
        this.surseys = surseys;
        this.cave = cave;
        this.context = context;
        this.listener = listener;
        // 0 is used when GEO_DATUM was never saved and selects decimal degrees; the value is not
        // read again, so a changed preference takes effect only in a new adapter.
        geoDatumType = PreferenceManager.getDefaultSharedPreferences((Activity) listener).getInt("GEO_DATUM", 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        if (type == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cave_details_survey_item, parent, false);
            return new VHItem(view);
        } else if (type == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cave_details_item, parent, false);
            return new VHHeader(view);
        }
        // Only the two types from getItemViewType reach here; any other value is a programming
        // error and fails at once.
        throw new RuntimeException("there is no type that matches the type " + type + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are reused, so every property, including loader and bottom padding, is reset on
        // each bind. Only the last row gets 100 units of bottom padding: with 3 surveys the count
        // is 4 and position 3 gets it, while every other row gets 0.
        if (holder instanceof VHItem) {
            Survey item = getItem(position);
            ((VHItem)holder).survey = item;
            ((VHItem)holder).surveyDate.setText(item.getStringDate());
            // getTeam() and getDescription() must not return null here, because equals is called
            // on them directly; an empty string hides the view, which may show another survey's.
            ((VHItem)holder).surveyTeam.setText(item.getTeam());
            ((VHItem)holder).surveyTeam.setVisibility(item.getTeam().equals("") ? View.GONE : View.VISIBLE);
            ((VHItem)holder).surveyDescription.setText(item.getDescription());
            ((VHItem)holder).surveyDescription.setVisibility(item.getDescription().equals("") ? View.GONE : View.VISIBLE);
            ((VHItem)holder).loader.setVisibility(View.INVISIBLE); //возвращаем невидимость лоадеру

            ((VHItem)holder).sLayout.setPadding(0, 0, 0, position == getItemCount() - 1 ? Units.toPx(100) : 0);
        } else if (holder instanceof VHHeader) {
            if (cave != null) {
                if (cave.getArea() != null && !cave.getArea().equals("")) {
                    ((VHHeader)holder).caveArea.setText(cave.getArea());
                    ((VHHeader)holder).caveArea.setVisibility(View.VISIBLE);
                }

                if (cave.getDescription() != null && !cave.getDescription().equals("")) {
                    ((VHHeader)holder).caveDescription.setText(cave.getDescription());
                    ((VHHeader)holder).caveDescription.setVisibility(View.VISIBLE);
                }

                String geoPos = "";
                // A coordinate of -1000 or lower marks a missing position and leaves geoPos empty.
                if (cave.getLatitude() > -1000 && cave.getLongitude() > -1000) {
                    // The sign becomes a hemisphere letter and the absolute value is printed:
                    // latitude -33.5 gives 33.5000000 S, and exactly 0 counts as N or E.
                    String latPole = cave.getLatitude() < 0 ? "S" : "N";
                    String lonPole = cave.getLongitude() < 0 ? "W" : "E";

                    if (geoDatumType==0) { // десятичная система
                        geoPos = String.format(Locale.ROOT, "%.7f %s, %.7f %s", Math.abs(cave.getLatitude()), latPole, Math.abs(cave.getLongitude()), lonPole);
                    } else if (geoDatumType==1) { // угловая система
                        // The first two parts of each array are truncated to int and the third
                        // keeps three decimals in the degree-minute pattern; Locale.ROOT keeps a
                        // dot as decimal separator.
                        double[] latDeg = Units.dec2Deg(Math.abs(cave.getLatitude()));
                        double[] lonDeg = Units.dec2Deg(Math.abs(cave.getLongitude()));
                        geoPos = String.format(Locale.ROOT, "%d°%d'%.3f %s, %d°%d'%.3f %s", (int)latDeg[0], (int)latDeg[1], latDeg[2], latPole, (int)lonDeg[0], (int)lonDeg[1], lonDeg[2], lonPole);
                    } else if (geoDatumType==2) { // система UTM
                        // The signed values go in as they are and the returned string is used
                        // whole; any other geoDatumType leaves geoPos empty.
                        geoPos = Units.latLon2UTM(cave.getLatitude(), cave.getLongitude());
                    }
                }

                String pos = geoPos;
                // NaN marks an unknown altitude. Otherwise the altitude goes on its own line, such
                // as 1234.5 m followed by the asl text, so a cave with altitude but no position
                // gets a leading newline.
                if (!Double.isNaN(cave.getAltitude())) {
                    String asl = String.format(Locale.ROOT, "%.1f", cave.getAltitude()) + " m " + ((Activity) listener).getResources().getString(R.string.asl);
                    pos = geoPos + "\n" + asl;
                }
                if (!pos.equals("")) {
                    ((VHHeader)holder).caveLocation.setText(pos);
                    ((VHHeader)holder).caveLocation.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty survey list still shows it.
        return surseys.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private Survey getItem(int position) {
        // Valid only from position 1, which maps to list index 0.
        return surseys.get(position - 1);
    }

    class VHHeader extends RecyclerView.ViewHolder {
        @BindView(R.id.caveArea)
        TextView caveArea;
        @BindView(R.id.caveLocation)
        TextView caveLocation;
        @BindView(R.id.caveDescription)
        TextView caveDescription;

        public VHHeader(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * survey is set on each bind and is what a tap or long press acts on.
     */
    class VHItem extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        @BindView(R.id.surveyDate)
        TextView surveyDate;
        @BindView(R.id.surveyTeam)
        TextView surveyTeam;
        @BindView(R.id.surveyDescription)
        TextView surveyDescription;
        @BindView(R.id.loader)
        View loader;
        @BindView(R.id.survey_item_layout)
        LinearLayout sLayout;

        Survey survey;

        @OnClick
        public void onClick() {
            // The loader is shown first and the launch is posted to this thread's message queue,
            // so the visibility change can be handled before the survey screen starts.
            loader.setVisibility(View.VISIBLE);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    runSurveyActivity();
                }
            });
        }

        public VHItem(View itemView) {
            super(itemView);

            itemView.setOnCreateContextMenuListener(this);
            ButterKnife.bind(this, itemView);
        }

        private void runSurveyActivity() {
            Bundle bundle = new Bundle();
            bundle.putLong("surveyId", survey.getId());
            // A survey with no cave opens under the unassigned-sessions title.
            bundle.putString("caveName", cave != null ? cave.getName() : ((App) listener).getString(R.string.unassigned_measure_sessions));
            ((App) listener).startAppActivity(com.lanroto.qave.activity.Survey.class, bundle);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            ((Activity) listener).getMenuInflater().inflate(R.menu.context_menu_survey, contextMenu);
            // Recording the survey lets the CaveDetails fragment know which row the chosen menu
            // item applies to.
            context.currentSurvey = survey;
        }
    }
}
