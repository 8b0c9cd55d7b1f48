/*
 * Shows question choices as rows holding the choice text and a checkbox image picked from the
 * model's selection state. Rows are rebuilt from the held list on notifyDataSetChanged, so a
 * changed selection appears only after that call.
 */
package com.vallanor.youmi.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.vallanor.youmi.models.QuestionChoiceModel;
import com.p2p.jingdai.youmi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionListViewAdapter extends ListViewAdapter {

	private List<QuestionChoiceModel> _questionChoiceModels = null;
	
	public QuestionListViewAdapter(Context context, List<QuestionChoiceModel> questionChoiceModel) {
		super(context, new ArrayList<>(), R.layout.ym_layout_listitem_question,
				new String[] { "question", "status"},
				new int[] {R.id.id_question_name, R.id.id_question_status});
		_questionChoiceModels = questionChoiceModel;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds each row straight from mResource via createViewFromResource instead of going
		// through the base getView.
		return createViewFromResource(position, convertView, parent, mResource);
	}
	
	public void notifyDataSetChanged() {
		this.updataListData();
		super.notifyDataSetChanged();
	}
	
	private void updataListData() {
		// A null list leaves the current rows in place, and null models are skipped.
		if (this._questionChoiceModels != null) {
			mData.clear();
			int size = this._questionChoiceModels.size();
			for (int i = 0; i < size; i++) {
				QuestionChoiceModel model = this._questionChoiceModels.get(i);
				if (model != null) {
					Map<String, BindData> data = new HashMap<String, BindData>();
					data.put("question", new BindData(model.Choice));
					// The status key holds a drawable resource id, either checked or unchecked,
					// rather than text.
					data.put("status", new BindData(model.isSelected() ? R.drawable.ym_ic_checkbox_checked : R.drawable.ym_ic_checkbox_uncheck));
					mData.add(data);
				}
			}
		}
	}
}
