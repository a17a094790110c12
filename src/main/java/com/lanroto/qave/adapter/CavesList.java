/*
 * Turns a list of Cave records into RecyclerView cards, each showing a name, an area, a photo
 * scaled through Picasso and the survey count that the hosting fragment reports for that cave.
 * Holders are bound through ButterKnife when they are created. onBindViewHolder fills a holder for
 * each position and stores the cave, so a tap can pass that cave's id to the listener. The
 * listener is also cast to Activity for Picasso, so it must be an Activity.
 */
package com.lanroto.qave.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;
import com.lanroto.qave.R;
import com.lanroto.qave.common.BitmapResize;
import com.lanroto.qave.common.Units;
import com.lanroto.qave.data.Cave;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class CavesList extends RecyclerView.Adapter<CavesList.CaveViewHolder>  {
    /**
     * The caller's list is kept by reference and read by position on every bind and count, so
     * changes show once the caller notifies the adapter.
     */
    private List<Cave> caves;

    private com.lanroto.qave.fragment.CavesList context;
    private com.lanroto.qave.fragment.CavesList.OnCaveListFragmentInteractionListener listener;

    public CavesList(List<Cave> caves, com.lanroto.qave.fragment.CavesList context, com.lanroto.qave.fragment.CavesList.OnCaveListFragmentInteractionListener listener) {
        this.caves = caves;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public CaveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.caves_list_card_view, parent, false);
        return new CaveViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CaveViewHolder holder, int position) {
        Cave cave = caves.get(position);

        // Holders are reused across positions, so the click handler must report the cave bound
        // most recently, not the one it was created for.
        holder.cave = cave;

        holder.name.setText(cave.getName());
        holder.area.setText(cave.getArea());

        // width is 200dp converted to px
        BitmapResize resize = new BitmapResize(Units.toPx(200));

        // Padding is reset first because a recycled holder may still carry the extra bottom
        // padding of the add-cave card.
        holder.cvLayout.setPadding(0, 0, 0, 0);

        // id -1 marks the "add cave" card
        if (cave.getId() == -1L) {
            Picasso.with((Activity) listener).load(R.drawable.cave)
                    .transform(resize).into(holder.photo);
            holder.cvLayout.setPadding(0, 0, 0, Units.toPx(50));
        } else if (cave.getPhoto() != null && !cave.getPhoto().equals("")) {
            Picasso.with((Activity) listener).load(new File(cave.getPhoto()))
                    .transform(resize).into(holder.photo);
        } else {
            Picasso.with((Activity) listener).load(R.drawable.placeholder)
                    .transform(resize).into(holder.photo);
        }

        // The count is asked of the fragment on every bind, not cached. Locale.ROOT keeps the
        // digits plain whatever the device locale is.
        int surveysCount = context.getSurveysCountForCave(cave.getId());
        holder.surveysCount.setText(String.format(Locale.ROOT, "%d", surveysCount));
    }

    @Override
    public int getItemCount() {
        return caves.size();
    }

    public class CaveViewHolder extends RecyclerView.ViewHolder {
        Cave cave;
        @BindView(R.id.card_cave_layout) LinearLayout cvLayout;
        @BindView(R.id.caveName) TextView name;
        @BindView(R.id.caveArea) TextView area;
        @BindView(R.id.caveSurveys) TextView surveysCount;
        @BindView(R.id.cavePhoto) ImageView photo;

        CaveViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick
        public void onClick() {
            listener.onCaveSelected(cave.getId());
        }
    }
}
