/*
 * Shows every stored cave, plus one extra entry for surveys without a cave, as a vertical list of
 * cards. onCreateView creates the DataSource and keeps the inflated root as the RecyclerView.
 * onActivityCreated loads the caves, appends the extra entry and attaches the adapter. Each bound
 * card gets its photo through Picasso and its survey count from the database. A tap passes the
 * card's cave id to the host activity through OnCaveSelectedI.
 */
package com.lanroto.qave;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.lanroto.qave.commons.BitmapResize;
import com.lanroto.qave.commons.Units;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.db.DataSource;

import java.io.File;
import java.util.List;

public class CavesListFragment extends Fragment {

    public interface OnCaveSelectedI {
        public void onCaveSelected(long caveId);
    }

    private RecyclerView rv;

    private DataSource datasource;

    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = getActivity();

        datasource = new DataSource(context);

        View view = inflater.inflate(R.layout.fragment_caves, null);

        // The cast requires the root of fragment_caves to be the RecyclerView itself; any other
        // root type throws ClassCastException here.
        rv = (RecyclerView)view;

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The database is open only for this read, and the adapter holds the returned list from
        // then on. caves.add below needs that list to be mutable.
        datasource.open();
        List<Cave> caves = datasource.getAllCaves();
        datasource.close();

        Cave unassigned = new Cave();
        // Id -1 marks this entry as the unassigned bucket. onBindViewHolder checks it to show the
        // clouds image, and a tap passes -1 on as the selected cave.
        unassigned.setId(-1L);
        unassigned.setName(getString(R.string.unassigned));
        unassigned.setArea(getString(R.string.measure_sessions));

        // Added after the stored caves, so the unassigned card is always last in the list.
        caves.add(unassigned);

        rv.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(context);
        rv.setLayoutManager(llm);

        RVAdapter adapter = new RVAdapter(caves);
        rv.setAdapter(adapter);
    }

    public class RVAdapter extends RecyclerView.Adapter<RVAdapter.CaveViewHolder> {

        List<Cave> caves;

        RVAdapter(List<Cave> list){
            this.caves = list;
        }

        @Override
        public RVAdapter.CaveViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_view_cave, viewGroup, false);

            return new RVAdapter.CaveViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RVAdapter.CaveViewHolder caveViewHolder, int i) {

            Cave cave = caves.get(i);

            caveViewHolder.cave = cave;
            caveViewHolder.name.setText(cave.getName());
            caveViewHolder.area.setText(cave.getArea());

            // A new transform sized from Units.toPx(200) is built on every bind and shared by
            // whichever of the three loads runs below.
            BitmapResize resize = new BitmapResize(Units.toPx(200));
            if(cave.getId() == -1) {
                Picasso.with(context)
                        .load(R.drawable.clouds)
                        .transform(resize)
                        .into(caveViewHolder.photo);
            }else {
                // A null path and an empty path both fall back to the placeholder drawable. Any
                // other value is read as a local file path.
                if(cave.getPhoto() == null || cave.getPhoto().equals("")){
                    Picasso.with(context)
                            .load(R.drawable.placeholder)
                            .transform(resize)
                            .into(caveViewHolder.photo);
                }else {
                    Picasso.with(context)
                            .load(new File(cave.getPhoto()))
                            .transform(resize)
                            .into(caveViewHolder.photo);
                }
            }

            // The database is opened, queried and closed once per bound card, so scrolling runs
            // one survey-count query for each card shown.
            datasource.open();
            int cnt = datasource.countSurveyForCaves(cave.getId());
            caveViewHolder.surveysCount.setText(Integer.toString(cnt));
            datasource.close();
        }

        @Override
        public int getItemCount() {
            return caves.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public class CaveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            @Bind(R.id.card_cave) CardView cv;
            @Bind(R.id.caveName) TextView name;
            @Bind(R.id.caveArea) TextView area;
            @Bind(R.id.caveSurveys) TextView surveysCount;
            @Bind(R.id.cavePhoto) ImageView photo;

            /**
             * Set in onBindViewHolder each time the holder is reused, so onClick always reports
             * the cave the card currently shows.
             */
            Cave cave;

            CaveViewHolder(View itemView) {
                super(itemView);

                // The listener is on the whole card view, so a tap anywhere on it selects the
                // cave.
                itemView.setOnClickListener(this);

                ButterKnife.bind(this, itemView);
            }

            @Override
            public void onClick(View view) {
                // context is the fragment's activity captured in onCreateView. The cast throws
                // ClassCastException if that activity does not implement OnCaveSelectedI.
                OnCaveSelectedI mCaller = (OnCaveSelectedI)context;
                mCaller.onCaveSelected(cave.getId());
            }
        }
    }
}
