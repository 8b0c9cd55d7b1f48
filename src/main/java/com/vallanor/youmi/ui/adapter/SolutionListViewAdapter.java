/*
 * Shows solutions, each as a row with its name, an apply button and a nested list of products.
 * notifyDataSetChanged rebuilds the row maps from the held list and then lets the base refresh.
 * setListViewData fills the nested list, either a ListView or a LinearLayoutListView, with a
 * SolutionProductListViewAdapter over the product list it receives.
 */
package com.vallanor.youmi.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.vallanor.youmi.models.ProductModel;
import com.vallanor.youmi.models.SolutionModel;
import com.vallanor.youmi.ui.views.LinearLayoutListView;
import com.p2p.jingdai.youmi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolutionListViewAdapter extends ListViewAdapter {

	private List<SolutionModel> _solutions = null;
	/**
	 * Set once in the constructor; it decides for every row whether the apply button is shown.
	 */
	private boolean _canApply = true;
	private boolean _showAmount = false;

	public SolutionListViewAdapter(Context context, List<SolutionModel> solutions, boolean canApply) {
		super(context, new ArrayList<>(), R.layout.ym_layout_listitem_solution,
				new String[] { "solution", "products", "apply"},
				new int[] { R.id.id_tv_solution, R.id.id_listview_solution_products, R.id.id_btn_apply });
		_solutions = solutions;
		_canApply = canApply;
	}
	
	public void setShowAmount(boolean showAmount) {
		_showAmount = showAmount;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows come straight from mResource through createViewFromResource rather than through the
		// base getView.
		return createViewFromResource(position, convertView, parent, mResource);
	}
	
	public void notifyDataSetChanged() {
		this.updataListData();
		super.notifyDataSetChanged();
	}
	
	@Override
	public void setListViewData(ListView listView, List<?> data, int position) {
		SolutionProductListViewAdapter adapter = new SolutionProductListViewAdapter (mContext, (List<ProductModel>)data);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Runs after notifyDataSetChanged, so the helper sees the product rows already built.
		setListViewHeightBasedOnChildren(mContext, listView);
	}
	
	@Override
	public void setListViewData(LinearLayoutListView listView, List<?> data, int position) {
		SolutionProductListViewAdapter adapter = new SolutionProductListViewAdapter (mContext, (List<ProductModel>)data);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// The LinearLayoutListView is bound only after its adapter has rows.
		listView.bindView();
	}
	
	private String getAmount(SolutionModel solution) {
		String value = "";
		// Appends the unit suffix to the amount's string form.
		value += solution.Amount;
		value += "万元";
		return value;
	}
	
	private String getRate(SolutionModel solution) {
		String value = "";
		// Keeps one decimal, rounding half up: a Rate of 6.25 gives "6.3%".
		value += String.format("%.1f", solution.Rate);
		value += "%";
		return value;
	}
	
	private void updataListData() {
		// An empty or null list skips the rebuild, so previously built rows stay.
		if (this._solutions != null && _solutions.size() > 0) {
			mData.clear();
			int size = this._solutions.size();
			for (int i = 0; i < size; i++) {
				SolutionModel solution =  this._solutions.get(i);
				if (solution != null) {
					Map<String, BindData> data = new HashMap<String, BindData>();
					data.put("solution", new BindData(solution.Name));
					if (!_canApply) {
						// The two branches differ only in visibility; the value is null in both.
						data.put("apply", new BindData(null, View.GONE));
					} else {
						data.put("apply", new BindData(null, View.VISIBLE));
					}
					data.put("products", new BindData(Arrays.asList(solution.Products)));
					mData.add(data);
				}
			}
		}
	}
}
