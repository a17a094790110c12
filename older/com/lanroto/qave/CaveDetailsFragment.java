/*
 * Lists the surveys of one cave in a RecyclerView, below a header row with the cave's area,
 * location and description. onAttach stores the host activity as the listener and creates a
 * DataSource. onActivityCreated then sets a linear layout manager and calls setCaveData, which
 * rereads cave and surveys and installs a new HeaderAdapter. Tapping a survey row shows its loader
 * and opens MainSurvey. A long press records the row's survey in currentSurvey, which the edit and
 * delete context actions then act on. A negative caveId, taken from MainActivity.selectedCave,
 * means no cave, and the header row stays as the layout defines it.
 */
package com.lanroto.qave;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lanroto.qave.cave.MainSurvey;
import com.lanroto.qave.commons.Codes;
import com.lanroto.qave.data.Cave;
import com.lanroto.qave.data.Survey;
import com.lanroto.qave.db.DataSource;

import java.util.List;

public class CaveDetailsFragment extends Fragment {

    @Bind(R.id.caveData)
    RecyclerView rv;

    /**
     * The host activity, set in onAttach; it is also cast to Activity as the context for the
     * layout manager and for the intents this fragment starts.
     */
    private OnFragmentInteractionListener mListener;

    private long caveId;
    private Cave cave;
    private DataSource datasource;
    /**
     * Set in onCreateContextMenu for the row that was long-pressed; read by onContextItemSelected
     * and by the delete dialog's callback.
     */
    private Survey currentSurvey;

    /**
     * The framework recreates fragments through this no-argument constructor, so the cave id comes
     * from MainActivity.selectedCave rather than from fragment arguments.
     */
    public CaveDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The id is read only once here; a later change to MainActivity.selectedCave does not
        // affect this fragment.
        caveId = MainActivity.selectedCave;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cave_details, null);

        // This fills rv, which onActivityCreated needs before it sets the layout manager and
        // adapter.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onAttach runs before this, so mListener and datasource are already set.
        LinearLayoutManager layoutManager = new LinearLayoutManager((Activity) mListener);
        rv.setLayoutManager(layoutManager);

        setCaveData();

    }

    /**
     * Called from onActivityCreated, after a survey delete and by the host activity after a survey
     * edit. Each call opens the database, rereads the cave and its surveys, closes it, and
     * replaces the adapter, so both the header and the rows are rebuilt.
     */
    public void setCaveData() {

        datasource.open();

        if(caveId < 0)
            this.cave = null;
        else
            this.cave = datasource.getCave(caveId);

        // The survey query runs for negative ids too, so the list is filled in the no-cave case as
        // well.
        final List<Survey> surveys = datasource.getAllSurveysForCave(caveId);
        datasource.close();

        HeaderAdapter adapter = new HeaderAdapter(surveys);
        rv.setAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The DataSource is created only after this cast succeeds; a host that does not
            // implement the interface gets a ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;

            this.datasource = new DataSource(activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the rows, which hides the loader a tapped row showed before MainSurvey opened.
        rv.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment no longer holds the activity after detaching.
        mListener = null;
    }

    /**
     * Has no methods; it only marks which host activities this fragment accepts.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Both actions work on currentSurvey. Edit opens SurveyAddForm for result with the survey id;
     * Delete asks for confirmation showing the survey date in bold and, once the survey is
     * deleted, rebuilds the list through setCaveData.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case (R.id.edit_survey_item):
                // Edit survey
                Intent intent = new Intent((Activity) mListener, SurveyAddForm.class);
                Bundle b = new Bundle();
                b.putInt("type", Codes.ACTION_SURVEY_UPDATE);
                b.putLong("surveyId", this.currentSurvey.getId());
                intent.putExtras(b);
                startActivityForResult(intent, Codes.ACTION_SURVEY_UPDATE);
                return true;
            case (R.id.delete_survey_item):
                // Delete survey
                new AlertDialog.Builder(this.getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(Html.fromHtml(this.getResources()
                                .getString(R.string.confirm_delete_measurement_session) + " <strong>" + this.currentSurvey.getStringDate() + "</strong>?"))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                datasource.open();

                                datasource.deleteSurvey(currentSurvey);

                                datasource.close();

                                setCaveData();
                            }
                        }).show();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Position 0 is always the cave header; survey i is shown at position i + 1. Example: with 3
     * surveys the count is 4 and position 2 shows surveys.get(1). An empty survey list still
     * leaves the header row.
     */
    public class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final static int TYPE_HEADER = 0;
        private final static int TYPE_ITEM = 1;
        List<Survey> surveys;

        public HeaderAdapter(List<Survey> surveys) {
            this.surveys = surveys;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            View v;

            if (viewType == TYPE_ITEM) {
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_survey, viewGroup, false);
                holder = new VHItem(v);
            } else if (viewType == TYPE_HEADER) {
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_cave_details, viewGroup, false);
                holder = new VHHeader(v);
            } else {
                // getItemViewType only returns TYPE_HEADER or TYPE_ITEM, so this branch is reached
                // only with some other view type.
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VHItem) {

                Survey survey = getItem(position);
                ((VHItem) holder).survey = survey;     // Can be used later for on click
                ((VHItem) holder).surveyDate.setText(survey.getStringDate());

                // getTeam and getDescription must not return null here. An empty value hides the
                // view, which a reused row may still show for another survey.
                ((VHItem) holder).surveyTeam.setText(survey.getTeam());
                ((VHItem) holder).surveyTeam.setVisibility(survey.getTeam().equals("") ? View.GONE : View.VISIBLE);

                ((VHItem) holder).surveyDescription.setText(survey.getDescription());
                ((VHItem) holder).surveyDescription.setVisibility(survey.getDescription().equals("") ? View.GONE : View.VISIBLE);
                // A reused row, or this one on return from MainSurvey, must not keep the loader.
                ((VHItem) holder).loader.setVisibility(View.INVISIBLE);
            } else if (holder instanceof VHHeader) {
                // Set edit text with cave data
                if(cave == null)
                    return;

                // Area
                if (cave.getArea() != null && !cave.getArea().equals("")) {
                    ((VHHeader) holder).caveArea.setText(cave.getArea());
                    ((VHHeader) holder).caveArea.setVisibility(View.VISIBLE);
                }

                // Description
                if (cave.getDescription() != null && !cave.getDescription().equals("")) {
                    ((VHHeader) holder).caveDescription.setText(cave.getDescription());
                    ((VHHeader) holder).caveDescription.setVisibility(View.VISIBLE);
                }

                // GPS
                String location_string = "";
                // Coordinates of -1000 or lower count as unset. Example: latitude -45.25,
                // longitude 14.5 and altitude 320.0 give "45.25 S, 14.5 E" and then a new line
                // with "320.0m " followed by the asl string.
                if (cave.getLatitude() > -1000) {
                    location_string = location_string +
                            String.valueOf(Math.abs(cave.getLatitude()))
                            + " " + (cave.getLatitude() < 0 ? "S" : "N");

                }

                if (cave.getLongitude() > -1000) {
                    location_string =
                            location_string + ", " +
                                    String.valueOf(Math.abs(cave.getLongitude()))
                                    + " " + (cave.getLongitude() < 0 ? "W" : "E");
                }

                // NaN marks an unknown altitude, which leaves the altitude line out.
                if (!Double.isNaN(cave.getAltitude()))
                    location_string = location_string + "\n"
                            + String.valueOf(cave.getAltitude()) + "m "
                            + getResources().getString(R.string.asl);


                // The location view is made visible only when at least one of the three parts was
                // added.
                if (!location_string.equals("")) {
                    ((VHHeader) holder).caveLocation.setText(location_string);
                    ((VHHeader) holder).caveLocation.setVisibility(View.VISIBLE);
                }


            }
        }

        @Override
        public int getItemCount() {
            // The extra row is the header.
            return surveys.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
        }

        private boolean isPositionHeader(int position) {
            return position == 0;
        }

        private Survey getItem(int position) {
            // Shifts by one to skip the header, so position 0 must never reach this method.
            return surveys.get((position - 1));
        }

        class VHHeader extends RecyclerView.ViewHolder {
            @Bind(R.id.caveArea)
            TextView caveArea;

            @Bind(R.id.caveLocation)
            TextView caveLocation;

            @Bind(R.id.caveDescription)
            TextView caveDescription;

            public VHHeader(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }

        /**
         * Handles a tap, which opens the survey, and a long press, which builds the context menu.
         * survey is set in onBindViewHolder each time the holder is bound to a row.
         */
        class VHItem extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            @Bind(R.id.surveyDate)
            TextView surveyDate;

            @Bind(R.id.surveyTeam)
            TextView surveyTeam;

            @Bind(R.id.surveyDescription)
            TextView surveyDescription;

            @Bind(R.id.loader)
            View loader;

            Survey survey;

            public VHItem(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);
                itemView.setOnCreateContextMenuListener(this);
                ButterKnife.bind(this, itemView);
            }

            @Override
            public void onClick(View v) {
                // Display progress bar
                loader.setVisibility(View.VISIBLE);

                Intent intent = new Intent((Activity) mListener, MainSurvey.class);
                Bundle b = new Bundle();
                b.putLong("surveyId", survey.getId());
                // Without a cave, MainSurvey receives the unassigned-sessions label as the cave
                // name.
                b.putString("caveName", cave != null ? cave.getName() : getString(R.string.unassigned_measure_sessions));
                intent.putExtras(b);
                startActivity(intent);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                getActivity().getMenuInflater().inflate(R.menu.context_menu_survey, menu);

                // The context action handler reads the chosen survey from this field, so it is
                // recorded while the menu is being built.
                currentSurvey = this.survey;
            }
        }
    }

}
