/*
 * Shows the app's survey as a list of SurveyCell rows and lets the host ask whether every question
 * is answered and collect the answers. onCreateView hides the action bar, inflates the layout and
 * derives a page style and an item style from the app's styles. onStart builds one cell per
 * question in sort order and then applies the page style; onStop removes every cell.
 * isSurveyComplete and getSurveyResults read only the cells currently in the questions container,
 * so they reflect answers only between onStart and onStop.
 */
package com.norvelor.encuratecore.maps;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.StyledActivity;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.SurveyQuestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SurveyFragment extends Fragment {
    private String tag = "SurveyFragment";
    /**
     * Fetched once, when the fragment object is constructed.
     */
    private final AppModel app = AppManager.getApp();

    private ViewGroup rootView;
    private StyleModel pageStyle = null;
    private StyleModel itemStyle = null;
    private ConstraintLayout surveyWrap = null;
    private LinearLayout surveyQuestionsWrap;

    /**
     * Passes an empty arguments bundle; the fragment reads no arguments.
     */
    public static SurveyFragment newInstance() {
        SurveyFragment fragment = new SurveyFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public SurveyFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A null activity or action bar throws here; the exception is printed and the view is
        // still inflated.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        rootView = (ViewGroup) inflater.inflate(R.layout.survey_frag, container, false);

        surveyWrap = rootView.findViewById(R.id.survey_frag_wrap);
        surveyQuestionsWrap = rootView.findViewById(R.id.survey_questions_wrap);

        // Both styles are built from the app's base style, with the app style itself for the page
        // and the list-item style for the cells.
        pageStyle = new StyleModel(app.getStyle(), false, app.getStyle());
        itemStyle = new StyleModel(app.getStyle(), false, app.getListItemStyle());

        // When the item style has no background color the layout's own background stays;
        // applyStyles later styles this same view again with pageStyle in onStart.
        if (itemStyle.getBackgroundColor() != null) {
            surveyWrap.setBackgroundColor(itemStyle.getBackgroundColor());
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(tag, "We are starting!");
        // Cells are rebuilt on every start and cleared in onStop, so answers do not survive
        // leaving the screen, but do survive a pause.
        setupQuestions();
        applyStyles();
    }

    @Override
    public void onStop() {
        Log.d(tag, "SurveyFrag has been stopped!");
        // Remove all survey cells; they are recreated in onStart \\
        surveyQuestionsWrap.removeAllViews();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "SurveyFrag is being destroyed!");
        super.onDestroy();
    }

    /**
     * Casts every child to SurveyCell and returns false at the first unanswered one; with no
     * cells, as when the app has no questions, it returns true.
     */
    public boolean isSurveyComplete() {
        for (int i = 0; i < surveyQuestionsWrap.getChildCount(); i++) {
            if (!((SurveyCell) surveyQuestionsWrap.getChildAt(i)).isValidAnswerSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps only answered cells, in container (sort) order; with three questions and the second
     * unanswered the array holds two results.
     */
    public SurveyResult[] getSurveyResults() {
        ArrayList<SurveyResult> results = new ArrayList<>();

        for (int i = 0; i < surveyQuestionsWrap.getChildCount(); i++) {
            SurveyResult result = ((SurveyCell) surveyQuestionsWrap.getChildAt(i)).getResult();
            if (result != null) {
                results.add(result);
            }
        }

        return results.toArray(new SurveyResult[results.size()]);
    }

    /**
     * A null question array adds no cells; otherwise the app's array is sorted in place by sort
     * index before the cells are built.
     */
    private void setupQuestions() {

        SurveyQuestion[] questions = app.getSurveyQuestions();

        if (questions != null) {

            Arrays.sort(questions, new Comparator<SurveyQuestion>() {
                @Override
                public int compare(final SurveyQuestion o1, final SurveyQuestion o2) {
                    return o1.getSortIndex() - o2.getSortIndex();
                }
            });

            for (SurveyQuestion question : questions) {
                Log.d(tag, question.getQuestion());
                // Each cell gets the same itemStyle, so all rows share one look.
                SurveyCell cell = new SurveyCell(getContext());
                cell.init(question, itemStyle);
                surveyQuestionsWrap.addView(cell);
            }
        }
    }

    /**
     * Styles the same wrapper whose background onCreateView may already have set; a missing view
     * or style skips styling.
     */
    private void applyStyles() {
        View viewToStyle = rootView.findViewById(R.id.survey_frag_wrap);

        if (viewToStyle != null && pageStyle != null){
            StyledActivity.applyStyleToView(getContext(), viewToStyle, pageStyle);
        }
    }
}
