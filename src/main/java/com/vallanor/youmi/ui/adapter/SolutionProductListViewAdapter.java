/*
 * Maps ProductModel items to rows of name, amount, rate and bank for the product list nested in
 * each solution row. Rows are built from the held list when notifyDataSetChanged runs. The amount
 * goes through getAmount, while the rate column shows DisplayRate as stored.
 */
package com.vallanor.youmi.ui.adapter;

import android.content.Context;

import com.vallanor.youmi.models.ProductModel;
import com.p2p.jingdai.youmi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SolutionProductListViewAdapter extends ListViewAdapter {

	private List<ProductModel> _products = null;
	
	public SolutionProductListViewAdapter(Context context, List<ProductModel> products) {
		super(context, new ArrayList<>(), R.layout.ym_layout_listitem_solutionproduct,
				new String[] { "name", "amount", "rate", "bank"},
				new int[] { R.id.id_tv_productname, R.id.id_tv_productamount, R.id.id_tv_productrate, R.id.id_tv_bank });
		_products = products;
	}
	
	public void notifyDataSetChanged() {
		this.updataListData();
		super.notifyDataSetChanged();
	}
	
	private String getAmount(ProductModel product) {
		String value = "";
		// Appends the unit suffix to the amount's string form.
		value += product.Amount;
		value += "万元";
		return value;
	}
	
	private String getRate(ProductModel product) {
		String value = "";
		// Treats Rate as a fraction and scales it to percent: 0.065 gives "6.5%".
		value += String.format("%.1f", product.Rate * 100.0);
		value += "%";
		return value;
	}
	
	private void updataListData() {
		// An empty or null list skips the rebuild and keeps the previous rows.
		if (this._products != null && _products.size() > 0) {
			mData.clear();
			int size = this._products.size();
			for (int i = 0; i < size; i++) {
				ProductModel product =  this._products.get(i);
				if (product != null) {
					Map<String, BindData> data = new HashMap<String, BindData>();
					data.put("name", new BindData(product.Name));
					data.put("amount", new BindData(getAmount(product)));
					data.put("rate", new BindData(product.DisplayRate));
					data.put("bank", new BindData(product.Bank));
					mData.add(data);
				}
			}
		}
	}
}
