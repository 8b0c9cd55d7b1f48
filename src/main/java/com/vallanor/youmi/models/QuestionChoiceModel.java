/*
 * One answer choice of a question: an id CID, its text, and a selected flag behind a getter and a
 * setter.
 */
package com.vallanor.youmi.models;

public class QuestionChoiceModel extends Model {

    private static final long serialVersionUID = 3516094361720458211L;

    public int CID;
    public String Choice;
    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
