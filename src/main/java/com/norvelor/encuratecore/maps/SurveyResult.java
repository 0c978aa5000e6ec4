/*
 * Pairs a survey question with the option chosen for it; SurveyCell builds one per answered
 * question and SurveyFragment collects them.
 */
package com.norvelor.encuratecore.maps;

import com.norvelor.encuratecore.models.SurveyOption;
import com.norvelor.encuratecore.models.SurveyQuestion;

public class SurveyResult {
    private SurveyQuestion question;
    private SurveyOption option;

    public SurveyResult(SurveyQuestion q, SurveyOption o) {
        question = q;
        option = o;
    }

    public SurveyQuestion getQuestion() {
        return question;
    }

    public SurveyOption getOption() {
        return option;
    }
}
