/*
 * Hosts the map page, swapping the map, search and survey fragments in and out of the page_wrap
 * container. Each resume decides which locations the map highlights, either from a launch extra or
 * from the active tours, and runs a survey prompt schedule whose state is kept in private shared
 * preferences. Choosing a search result or closing the survey returns to the map by popping the
 * back stack and then replacing the container with the map fragment. Each survey answer (take
 * externally, later, reject, submit) saves a SurveySubmitStates code, and later resumes read it to
 * decide whether to keep asking.
 */
package com.norvelor.encuratecore.maps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArraySet;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.NorvelorMainActivity;
import com.norvelor.encuratecore.MapSearchItem;
import com.norvelor.encuratecore.NavbarActivity;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledButton;
import com.norvelor.encuratecore.models.ActiveTours;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.LocationModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.TourModel;
import com.norvelor.encuratecore.models.TourStopModel;

import java.util.Set;

public class MapActivity extends NavbarActivity {

    /**
     * Tag for finding the map fragment. It is also the name of the back stack entry pushed when
     * search or the survey covers the map.
     */
    public static final String MAP_FRAG = "MAP_FRAG";
    /**
     * Name of the private preferences file that holds the survey request count and the submit
     * state.
     */
    public static final String MAP_FRAG_PREFS = "MAP_FRAG_PREFS";
    public static final String SEARCH_FRAG = "SEARCH_FRAG";
    public static final String SURVEY_FRAG = "SURVEY_FRAG";
    public static final String SURVEY_REQUEST_COUNT = "SURVEY_REQUEST_COUNT";
    public static final String SURVEY_SUBMIT_STATE = "SURVEY_SUBMIT_STATE";

    /**
     * Intent extra key. Only the value SEARCH_ITEM_ACTIVE_TOURS is acted on; any other value
     * leaves the map's selection untouched.
     */
    public static final String SEARCH_ITEM = "SEARCH_ITEM";
    public static final String SEARCH_ITEM_ACTIVE_TOURS = "SEARCH_ITEM_ACTIVE_TOURS";

    /**
     * Loaded in onResume and set to null in onPause, so the survey methods that write through it
     * rely on being called while the activity is resumed.
     */
    private SharedPreferences sharedPref;
    /**
     * Pending delayed prompt. onPause and each survey outcome cancel it so the dialog cannot
     * appear afterwards.
     */
    private CountDownTimer showSurveyTimer = null;

    private SurveySubmitStates surveySubmitState = MapActivity.SurveySubmitStates.notTaken;
    /**
     * Number of resumes counted while the survey was untaken or postponed, read back from
     * preferences on each resume.
     */
    private int surveyRequestCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the app data is not loaded, sends the user to the main activity and finishes. The
        // return skips setContentView and the navbar styling.
        if (!AppManager.getInstance().appIsLoaded()) {

            Intent intent = new Intent(getApplicationContext(), NorvelorMainActivity.class);
            startActivity(intent);
            finish();

            return;
        }

        setContentView(R.layout.map_act);

        StyledButton mapButton = findViewById(R.id.navbar_map_btn);
        if (this.headerStyle.getHighlightColor() != null) {
            mapButton.setTextColor(this.headerStyle.getHighlightColor());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume because onStop sets both styles to null.
        pageStyle = new StyleModel(app.getStyle(), false, app.getBuildingMapsStyle());
        footerStyle = new StyleModel(app.getStyle(), false, app.getFooterStyle(), app.getBuildingMapsFooterStyle());

        // Reuses the tagged map fragment when one exists; otherwise a new one receives the
        // selection below before it is added.
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAG);
        if(mapFrag == null) {
            mapFrag = MapFragment.newInstance();
        }

        String searchItem = this.getIntent().getStringExtra(MapActivity.SEARCH_ITEM);

        if (searchItem != null) {
            if (searchItem.equals(MapActivity.SEARCH_ITEM_ACTIVE_TOURS)) {
                Set<TourModel> activeTours = AppManager.getInstance().getActiveTours();

                // With exactly one active tour, the map highlights the distinct locations of its
                // stops. ArraySet drops a location shared by several stops, and stops without a
                // point of interest or location are skipped; for example, stops at A, B and A give
                // two locations.
                if (activeTours.size() == 1) {
                    TourModel tour = (TourModel) activeTours.toArray()[0];

                    Set<LocationModel> locationSet = new ArraySet<>();

                    for (TourStopModel stop : tour.getStops()) {
                        if (stop.getPointOfInterest() != null && stop.getPointOfInterest().getLocation() != null) {
                            locationSet.add(stop.getPointOfInterest().getLocation());
                        }
                    }

                    LocationModel[] selectedLocations = new LocationModel[locationSet.size()];
                    locationSet.toArray(selectedLocations);

                    mapFrag.setSelectedLocationsFromSearch(selectedLocations);
                    mapFrag.setSelectedSearchItem(ActiveTours.getInstance());

                } else if (!activeTours.isEmpty()) {
                    // With several active tours, the combined ActiveTours locations are used. With
                    // none, nothing is set and the fragment keeps its previous selection.
                    mapFrag.setSelectedLocationsFromSearch(ActiveTours.getInstance().searchLocations());
                    mapFrag.setSelectedSearchItem(ActiveTours.getInstance());
                }
            }
        } else {

            // Without the extra, active tours still decide the highlight. Otherwise the selection
            // is reset to an empty array and no search item.
            if (AppManager.getInstance().hasActiveTours()) {
                mapFrag.setSelectedLocationsFromSearch(ActiveTours.getInstance().searchLocations());
                mapFrag.setSelectedSearchItem(ActiveTours.getInstance());
            } else {
                mapFrag.setSelectedLocationsFromSearch(new LocationModel[]{});
                mapFrag.setSelectedSearchItem(null);
            }
        }

        sharedPref = getApplicationContext().getSharedPreferences(MAP_FRAG_PREFS, Context.MODE_PRIVATE);

        // Survey bookkeeping runs only when the app offers some kind of survey.
        if (app.getShowSurveyQuestions() != AppModel.ShowSurveyOptions.none) {
            int surveySubmitCode = sharedPref.getInt(SURVEY_SUBMIT_STATE, -1);

            // -1 means the key has never been written; any stored code goes through fromId.
            if (surveySubmitCode == -1) {
                surveySubmitState = MapActivity.SurveySubmitStates.notTaken;
            } else {
                surveySubmitState = MapActivity.SurveySubmitStates.fromId(surveySubmitCode);
            }

            surveyRequestCount = sharedPref.getInt(SURVEY_REQUEST_COUNT, 0);

            // Resumes are counted only while the survey is untaken or postponed, and a prompt is
            // scheduled on the first and fifth count. For example, count 1 prompts, counts 2 to 4
            // do not, and 5 prompts without a Later button. From 6 on the count keeps rising but
            // never prompts again.
            switch (surveySubmitState) {
                case later:
                case notTaken:
                    this.surveyRequestCount++;

                    // The count is saved before the timer starts, so it advances even if the user
                    // leaves before the prompt appears.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt(SURVEY_REQUEST_COUNT, this.surveyRequestCount);
                    editor.apply();

                    if (this.surveyRequestCount == 1 || this.surveyRequestCount == 5) {
                        // Runs 3000 ms with 1000 ms ticks. Only onFinish does anything: it shows
                        // the prompt three seconds after resume unless onPause or a survey outcome
                        // cancels it first.
                        this.showSurveyTimer = new CountDownTimer(3000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) { }

                            @Override
                            public void onFinish() {
                                promptUserToTakeSurvey(null);
                            }
                        }.start();
                    }

                    break;
                case rejected:
                case submitted:
                case external:
                    // Don't do anything...
                    break;
            }
        }

        // Insert the map only when the page holds no fragment yet, so an open search or survey
        // stays open on resume; a map already shown takes the selection above itself.
        if (getSupportFragmentManager().findFragmentById(R.id.page_wrap) == null) {
            // The container is replaced rather than added to, so the map is the only fragment in
            // page_wrap.
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                    .replace(R.id.page_wrap, mapFrag, MAP_FRAG)
                    .commit();
        }

        this.applyStyles();
    }

    @Override
    public void onPause() {

        // Cancelling here keeps the prompt from appearing once the user has left this screen.
        if (this.showSurveyTimer != null) {
            this.showSurveyTimer.cancel();
            this.showSurveyTimer = null;
        }

        // Writes through sharedPref after this point need a later onResume to reload it.
        sharedPref = null;

        super.onPause();
    }

    @Override
    public void onStop() {
        // Releases the background bitmap and the styles while stopped; onResume builds the styles
        // again.
        ImageView bg_img = findViewById(R.id.bg_img);
        if(bg_img != null) {
            bg_img.setImageBitmap(null);
        }

        pageStyle = null;
        footerStyle = null;

        super.onStop();
    }

    /**
     * Shows search in place of the map. The back stack entry named MAP_FRAG lets the back button
     * return to the map.
     */
    public void onSearch(View view) {
        SearchFragment searchFrag = (SearchFragment) getSupportFragmentManager().findFragmentByTag(SEARCH_FRAG);
        if(searchFrag == null) {
            searchFrag = SearchFragment.newInstance();
        }

        FragmentManager fragManager = getSupportFragmentManager();

        FragmentTransaction fragTrans = fragManager.beginTransaction();

        fragTrans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

        fragTrans.replace(R.id.page_wrap, searchFrag, SEARCH_FRAG);

        fragTrans.addToBackStack(MAP_FRAG);

        fragTrans.commit();
    }

    /**
     * The view must be a SearchItem, such as the cell tapped in the search results list.
     */
    public void onSelectSearchResult(View view) {
        SearchItem selectedSearchResult = (SearchItem) view;

        setSearchResult(selectedSearchResult.getSelectedLocations(), selectedSearchResult.getMapSearchItem());
    }

    /**
     * Sets the selection on the map fragment first, then pops the search entry off the back stack
     * and replaces whatever fills the container with the map.
     */
    private void setSearchResult(LocationModel[] selectedLocations, MapSearchItem mapSearchItem) {
        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAG);
        if(mapFrag == null) {
            mapFrag = MapFragment.newInstance();
        }

        mapFrag.setSelectedLocationsFromSearch(selectedLocations);
        mapFrag.setSelectedSearchItem(mapSearchItem);

        getSupportFragmentManager().popBackStack();

        // Insert the fragment by replacing any existing fragment
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(R.id.page_wrap, mapFrag, MAP_FRAG)
                .commit();
    }

    /**
     * Uses the app's custom request message when it is non-null and non-empty, and the default
     * string otherwise.
     */
    public void promptUserToTakeSurvey(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.survey_default_request_title);

        if(this.app.getCustomSurveyRequestMessage() != null && !this.app.getCustomSurveyRequestMessage().equals("")) {
            builder.setMessage(this.app.getCustomSurveyRequestMessage());
        } else {
            builder.setMessage(R.string.survey_default_request_message);
        }
        builder.setPositiveButton(R.string.survey_request_positive_message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                onShowSurvey(null);
            }
        });

        // Later is offered only before the fifth request, so the fifth prompt leaves just taking
        // or declining the survey.
        if (this.surveyRequestCount < 5) {
            builder.setNeutralButton(R.string.survey_request_neutral_message, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    rescheduleSurvey();
                }
            });
        }

        builder.setNegativeButton(R.string.survey_request_negative_message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

                rejectSurvey();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Views and buttons are looked up after show(), since the dialog's content exists only
        // then. Any view not found is skipped.
        TextView titleView = dialog.findViewById(R.id.title);
        if (titleView != null) {
            titleView.setGravity(Gravity.CENTER);
        }

        TextView messageView = dialog.findViewById(R.id.message);
        if (messageView != null) {
            messageView.setGravity(Gravity.CENTER);
        }

        // Each present button gets weight 10 and centered gravity, so the buttons split the row
        // evenly. The cast assumes the button's layout params are LinearLayout params.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            layoutParams.weight = 10;
            layoutParams.gravity = Gravity.CENTER;
            button.setLayoutParams(layoutParams);
        }

        button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (button != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            layoutParams.weight = 10;
            layoutParams.gravity = Gravity.CENTER;
            button.setLayoutParams(layoutParams);
        }

        button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (button != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            layoutParams.weight = 10;
            layoutParams.gravity = Gravity.CENTER;
            button.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reached from the prompt's positive button. The in-app case pushes the survey fragment over
     * the map and saves no state, since only submitSurvey records completion. The external case
     * opens the URL in a viewer activity.
     */
    public void onShowSurvey(View view) {
        Log.d("SurveyRequest", "User wants to take the survey!");

        switch (this.app.getShowSurveyQuestions()) {
            case norvelor: {
                SurveyFragment surveyFrag = (SurveyFragment) getSupportFragmentManager().findFragmentByTag(SURVEY_FRAG);
                if (surveyFrag == null) {
                    surveyFrag = SurveyFragment.newInstance();
                }

                FragmentManager fragManager = getSupportFragmentManager();
                FragmentTransaction fragTran = fragManager.beginTransaction();
                fragTran.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                fragTran.replace(R.id.page_wrap, surveyFrag, SURVEY_FRAG);
                fragTran.addToBackStack(MAP_FRAG);
                fragTran.commit();

                AppManager.getInstance().getLogger().StartSurvey();
                break;
            }
            case external: {
                String externalSurveyUrl = this.app.getExternalSurveyUrl();

                if (externalSurveyUrl != null) {
                    Uri externalSurveyUri = Uri.parse(externalSurveyUrl);

                    Intent intent = new Intent(Intent.ACTION_VIEW, externalSurveyUri);
                    startActivity(intent);

                    AppManager.getInstance().getLogger().ExternalSurvey(externalSurveyUrl);
                }

                // Records external even when no URL was opened, so later resumes stop counting and
                // prompting.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(SURVEY_SUBMIT_STATE, MapActivity.SurveySubmitStates.external.getValue());
                editor.apply();

                break;
            }
            default:
                // No survey is allowed, so there is nothing to do.
                Log.d("SurveyRequest", "There is no in-app survey allowed!  How did you even get here?");
                break;
        }

        // Every branch ends here, including the default one, so a pending prompt is always
        // cancelled.
        if (this.showSurveyTimer != null) {
            this.showSurveyTimer.cancel();
            this.showSurveyTimer = null;
        }
    }

    /**
     * Saves later, so the next resume counts again and can still reach the fifth prompt.
     */
    public void rescheduleSurvey() {
        // Ask again on a later visit to the map.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SURVEY_SUBMIT_STATE, MapActivity.SurveySubmitStates.later.getValue());
        editor.apply();

        if (this.showSurveyTimer != null) {
            this.showSurveyTimer.cancel();
            this.showSurveyTimer = null;
        }

        AppManager.getInstance().getLogger().LaterSurvey();
    }

    /**
     * Saving rejected stops all later counting and prompts.
     */
    public void rejectSurvey() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SURVEY_SUBMIT_STATE, MapActivity.SurveySubmitStates.rejected.getValue());
        editor.apply();

        if (this.showSurveyTimer != null) {
            this.showSurveyTimer.cancel();
            this.showSurveyTimer = null;
        }

        AppManager.getInstance().getLogger().RejectSurvey();
    }

    /**
     * Does nothing when no survey fragment is found. An incomplete survey gets a notice dialog and
     * stays open.
     */
    public void submitSurvey(View view) {
        SurveyFragment surveyFrag = (SurveyFragment) getSupportFragmentManager().findFragmentByTag(SURVEY_FRAG);

        if (surveyFrag != null && !surveyFrag.isSurveyComplete()) {
            Log.d("SurveyRequest", "Please complete the survey...");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.survey_default_request_title);
            builder.setMessage(R.string.survey_default_incomplete_message);
            builder.setPositiveButton(R.string.survey_default_incomplete_button_message, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Log.d("SurveyRequest", "Please finish the survey.");

                    dialogInterface.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
                layoutParams.weight = 10;
                button.setLayoutParams(layoutParams);
            }
        } else if (surveyFrag != null && surveyFrag.isSurveyComplete()) {
            Log.d("SurveyRequest", "Woo the survey worked!");

            String customSurveyCompleteMessage = this.app.getCustomSurveyCompleteMessage();
            if (customSurveyCompleteMessage == null || customSurveyCompleteMessage.equals("")) {
                customSurveyCompleteMessage = getResources().getString(R.string.survey_default_complete_message);
            }

            Toast.makeText(getApplicationContext(), customSurveyCompleteMessage, Toast.LENGTH_SHORT).show();

            // Done with the survey, stop asking already!
            this.closeSurvey(null);

            // closeSurvey was given null above, so no cancel is logged for a submitted survey.
            // Saving submitted stops future prompts.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(SURVEY_SUBMIT_STATE, MapActivity.SurveySubmitStates.submitted.getValue());
            editor.apply();

            if (this.showSurveyTimer != null) {
                this.showSurveyTimer.cancel();
                this.showSurveyTimer = null;
            }

            // Send the survey to the logger
            SurveyResult[] surveyResults = surveyFrag.getSurveyResults();

            for(SurveyResult surveyResult : surveyResults) {
                // Each answer is logged as the question id and the chosen option's sort index as
                // text; for example, an option with sort index 2 logs "2".
                AppManager.getInstance().getLogger().SubmitSurvey(surveyResult.getQuestion().getId(), Integer.toString(surveyResult.getOption().getSortIndex()));
            }
        }
    }

    /**
     * Returns to the map the same way setSearchResult does, but leaves the map's current selection
     * unchanged.
     */
    public void closeSurvey(View view) {
        if (view != null) {
            // A view means the user closed the survey, so log the cancel
            AppManager.getInstance().getLogger().CancelSurvey();
        }

        MapFragment mapFrag = (MapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAG);
        if(mapFrag == null) {
            mapFrag = MapFragment.newInstance();
        }

        getSupportFragmentManager().popBackStack();

        // Insert the fragment by replacing any existing fragment
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .replace(R.id.page_wrap, mapFrag, MAP_FRAG)
                .commit();
    }


    /**
     * These integer codes are what is stored under SURVEY_SUBMIT_STATE.
     */
    public enum SurveySubmitStates {
        notTaken(0),
        rejected(1),
        later(2),
        submitted(3),
        external(4)
        ;

        /**
         * values() returns a new array on each call, so the array is kept after the first lookup.
         */
        private static SurveySubmitStates[] cachedValues = null;

        private int currentValue;

        SurveySubmitStates(int currentValue) {
            this.currentValue = currentValue;
        }

        public int getValue() {
            return currentValue;
        }

        /**
         * Indexes by declaration position, so the lookup matches getValue only while each
         * constant's code equals its position; for example, fromId(2) gives later. A code outside
         * 0 to 4 throws ArrayIndexOutOfBoundsException.
         */
        public static SurveySubmitStates fromId(int value) {
            if(cachedValues == null) {
                cachedValues = SurveySubmitStates.values();
            }
            return cachedValues[value];
        }
    }
}
