/*
 * Carries one question with its choices, quota figures, message and proposed solutions.
 */
package com.vallanor.youmi.models;

public class QuestionModel extends Model {

    private static final long serialVersionUID = -7595691114105441324L;
    
    /**
     * Integer codes for the question type and the question state.
     */
    public static final int QuestionTypeChoice = 0;
    public static final int QuestionTypeField = 1;
    
    public static final int QuestionStateNormal = 0;
    public static final int QuestionStateCompeleted = 1;
    public static final int QuestionStateFailure = 2;
    
    public int QNO;
    public int QID;
    public int QType;
    public int ShowType;
    public String Question;
    public QuestionChoiceModel[] Choices;

    public int RankPos;
    public int ExpectQuota;
    public int CurrentQuota;
    public int[] test;
    public String Message;
    public SolutionModel[] Solutions;
    
    /**
     * Valid when at least one of Choices or Solutions is non-null; an empty array still counts as
     * present.
     */
    public boolean isValidate(){
        if(Choices == null && Solutions==null){
            return false;
        }
        return true;
    }
}
