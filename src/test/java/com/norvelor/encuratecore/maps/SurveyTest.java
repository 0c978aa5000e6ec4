/*
 * Exercises the survey shown over the map screen. Four seconds after the map opens the test
 * accepts the prompt, which brings up the SURVEY_FRAG fragment. Answers are picked by clicking
 * radio buttons inside each question cell, and submitting writes one log line per question under
 * the "app-SubmitSurvey" tag. The tests check that only the last choice per question is logged,
 * that a pause and resume keeps the cells and the checked answer, and that a cell built under a
 * custom style still lists all of its options.
 */
package com.norvelor.encuratecore.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.norvelor.encuratecore.AppManager;
import com.norvelor.encuratecore.JSONDataLoader;
import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.models.AppModel;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.thegroveglenview.Screens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    @Test
    public void submitLogsTheAnswerChosenLast() throws Exception {
        Screens.launch();
        MapActivity map = Screens.open(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));

        // The first visit asks after three seconds; take the survey.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle runs the work already due, so the transaction started by the positive button
        // completes before the fragment is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();

        View survey = map.getSupportFragmentManager().findFragmentByTag(MapActivity.SURVEY_FRAG).getView();
        ViewGroup questions = survey.findViewById(R.id.survey_questions_wrap);
        // Question cells sit in order under survey_questions_wrap, and each cell's options are a
        // RadioGroup, so index 0 is the reason question and index 1 the rating.
        RadioGroup reason = questions.getChildAt(0).findViewById(R.id.survey_cell_options_wrap);
        RadioGroup rating = questions.getChildAt(1).findViewById(R.id.survey_cell_options_wrap);
        // "The gardens", then changed to "An event".
        reason.getChildAt(0).performClick();
        // The second click in the same group replaces the first, so the log must hold response '2'
        // for q-reason and not the earlier choice; the rating's first option gives '1'.
        reason.getChildAt(1).performClick();
        rating.getChildAt(0).performClick();

        ((ViewGroup) survey.findViewById(R.id.survey_buttons_wrap)).getChildAt(1).performClick();

        // Collects the messages logged under the submit tag in the order they were written, one
        // per question.
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("app-SubmitSurvey")) {
            logged.add(item.msg);
        }
        // Compared as the list's toString, so the exact spacing of each message, trailing space
        // included, is part of the check.
        assertEquals("[question='q-reason' , response:'2' , question='q-rating' , response:'1' ]", logged.toString());
    }

    @Test
    public void aPauseKeepsTheSurveyAndItsAnswers() throws Exception {
        Screens.launch();
        // A controller is used so the pause and resume can be driven by hand; setup runs create,
        // start and resume.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup questions = controller.get().getSupportFragmentManager().findFragmentByTag(MapActivity.SURVEY_FRAG)
                .getView().findViewById(R.id.survey_questions_wrap);
        // findViewById(2) finds the option whose view id is 2 inside the cell's group, which need
        // not be the child at index 2.
        questions.getChildAt(0).findViewById(R.id.survey_cell_options_wrap).findViewById(2).performClick();

        // A prompt over the screen pauses it.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Both checks read through the questions reference taken before the pause, so they see the
        // same views the answer was clicked in.
        assertEquals(2, questions.getChildCount());
        assertEquals(2, ((RadioGroup) questions.getChildAt(0).findViewById(R.id.survey_cell_options_wrap)).getCheckedRadioButtonId());
    }

    @Test
    public void optionsShowWithoutAButtonShape() throws Exception {
        Screens.launch();
        AppModel app = AppManager.getApp();
        // The app style's buttons, less their shape.
        StyleModel style = new JSONDataLoader("test", AppManager.getInstance().getLogger()).loadFromJSON(new StyleModel(app),
                new JSONObject("{\"buttonFaceColor\": \"#1F4E79\", \"buttonTextColor\": \"#FFFFFF\", \"highlightColor\": \"#F4C430\"}"));
        SurveyCell cell = new SurveyCell(RuntimeEnvironment.getApplication());
        // The first survey question is built into a fresh cell; the expected three children are
        // the options its RadioGroup holds under the three-colour style loaded above.
        cell.init(app.getSurveyQuestions()[0], style);
        assertEquals(3, ((RadioGroup) cell.findViewById(R.id.survey_cell_options_wrap)).getChildCount());
    }
}
