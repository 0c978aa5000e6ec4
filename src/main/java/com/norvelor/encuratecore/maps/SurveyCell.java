/*
 * Shows one survey question as a title above a centered radio group of its answer options, styled
 * from a StyleModel. The constructors inflate the cell layout and find the title and the group;
 * init then fills them, sorting the options by sort index and adding one styled radio button per
 * option. Each button's listener stores its option in selectedOption when checked.
 * isValidAnswerSelected asks the group whether any button is checked, and getResult pairs the
 * question saved in init with selectedOption, so init must run before a result is read.
 */
package com.norvelor.encuratecore.maps;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.norvelor.encuratecore.R;
import com.norvelor.encuratecore.TitleTextView;
import com.norvelor.encuratecore.models.StyleModel;
import com.norvelor.encuratecore.models.SurveyOption;
import com.norvelor.encuratecore.models.SurveyQuestion;

import java.util.Arrays;
import java.util.Comparator;

public class SurveyCell extends ConstraintLayout {
    /**
     * Log tag used by each option button's listener.
     */
    private String tag = "SurveyCell";
    private TitleTextView questionEl;
    private RadioGroup optionsWrap;
    private ViewGroup rootView;
    private SurveyQuestion question;
    /**
     * Stays null until some button is checked; only the listener sets it, and it is never cleared
     * because a radio group keeps one button checked once any is.
     */
    private SurveyOption selectedOption = null;

    /**
     * The shorter constructors chain to the three-argument one, so inflation and view lookup
     * happen however the cell is created.
     */
    public SurveyCell(Context context) {
        this(context, null);
    }

    public SurveyCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SurveyCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate adds the layout's views as children of this cell and
        // returns the cell itself, so rootView is this view and the lookups below search its
        // children.
        rootView = (ViewGroup) inflater.inflate(R.layout.survey_cell, this, true);


        // Get views from the inflated survey cell layout \\
        questionEl = rootView.findViewById(R.id.survey_cell_title);
        optionsWrap = rootView.findViewById(R.id.survey_cell_options_wrap);
        optionsWrap.setGravity(Gravity.CENTER);
    }

    /**
     * Sets the question text and builds the option buttons; each call appends buttons to the group
     * rather than replacing them.
     */
    public void init(final SurveyQuestion q, StyleModel itemStyle) {

        // Display question text \\
        questionEl.setText(q.getQuestion());
        question = q;

        // Display list of answer options \\
        SurveyOption[] options = q.getOptions();
        // Sorts the array returned by getOptions in place, ascending by sort index; options with
        // indexes 3, 1, 2 become buttons in the order 1, 2, 3.
        Arrays.sort(options, new Comparator<SurveyOption>() {
            @Override
            public int compare(final SurveyOption o1, final SurveyOption o2) {
                return o1.getSortIndex() - o2.getSortIndex();
            }
        });

        for (final SurveyOption option : options) {
            // Create radio button object for each answer option \\
            AppCompatRadioButton answerButton = new AppCompatRadioButton(getContext());
            answerButton.setGravity(Gravity.CENTER);
            // A weight of 1.0 on each button shares the group's leftover space equally among the
            // buttons along its orientation.
            RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    1.0f);
            layoutParams.setMargins(0,4,0,4);
            answerButton.setLayoutParams(layoutParams);
            // Padding and margins are raw pixels, while setTextSize(16) is in scaled pixels.
            answerButton.setPadding(32,24,32,24);
            answerButton.setLineSpacing(6, 1.0f);
            // Button id's indicate the preferred sort order for answer options \\
            answerButton.setId(option.getSortIndex());
            answerButton.setText(option.getText());
            answerButton.setTextSize(16);
            // Removing the radio circle leaves the state-list background below as the only sign of
            // which option is checked.
            answerButton.setButtonDrawable(null);

            GradientDrawable fillDrawable;
            GradientDrawable backgroundDrawable;

            // Without a button shape the button takes the default shape below.
            switch (itemStyle.getButtonShape() == null ? StyleModel.ImageShape.rectangle : itemStyle.getButtonShape()) {
                case roundedRectangle:
                    // mutate gives each drawable its own state, so setColor below changes only
                    // this button's copy and not other drawables loaded from the same resource.
                    fillDrawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.styled_button_rounded_rect, null).mutate();
                    backgroundDrawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.styled_button_rounded_rect, null).mutate();
                    break;
                default:
                    fillDrawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.styled_button_rounded_rect, null).mutate();
                    backgroundDrawable = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.styled_button_rounded_rect, null).mutate();
                    break;
            }

            // If reading a color throws a NullPointerException it is printed and skipped; the
            // drawables then keep the resource's own color (the background keeps it too when the
            // first call throws).
            try {
                fillDrawable.setColor(itemStyle.getHighlightColor());
                backgroundDrawable.setColor(itemStyle.getButtonFaceColor());
            } catch (NullPointerException e) { e.printStackTrace(); }

            // A state list uses the first entry whose states match: a checked button shows the
            // highlight fill, an unchecked one the face-colored background.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[] {android.R.attr.state_checked}, fillDrawable);
            stateListDrawable.addState(new int[] {-android.R.attr.state_checked}, backgroundDrawable);

            answerButton.setBackground(stateListDrawable);

            // Text colors are inverted against the backgrounds, so checked text in the face color
            // sits on the highlight fill.
            ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_checked}
                },
                new int[]{
                        itemStyle.getButtonFaceColor(), // Text color for a checked button \\
                        itemStyle.getButtonTextColor(), // Text color for an unchecked button \\
                }
            );
            answerButton.setTextColor(colorStateList);

            // Fires on both checking and unchecking; the group unchecks the old button after the
            // new one is checked, so only a checking call records its option.
            answerButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Logs the option's value on every change, including when the group unchecks
                    // it.
                    Log.d(tag, option.getValue());
                    if (isChecked) selectedOption = option;
                }
            });
            optionsWrap.addView(answerButton);
        }

    }

    public boolean isValidAnswerSelected() {
        // RadioGroup reports -1 when no button is checked.
        return optionsWrap.getCheckedRadioButtonId() != -1;
    }

    /**
     * Returns null until an option is checked; otherwise it pairs the question from init with the
     * last option recorded by the listeners.
     */
    public SurveyResult getResult() {
        if (!isValidAnswerSelected()) {
            return null;
        }
        return new SurveyResult(question, selectedOption);
    }
}
