/*
 * Maps LoanOrder items to product rows showing name, amount, rate, bank and status, and serves as
 * the nested adapter inside each loan main order row. The source list is kept by reference and
 * turned into row maps only when notifyDataSetChanged runs, which then hands over to the base
 * refresh.
 */
package com.vallanor.youmi.ui.adapter;

import android.content.Context;

import com.vallanor.youmi.models.LoanOrder;
import com.p2p.jingdai.youmi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoanOrderListViewAdapter extends ListViewAdapter {

	private List<LoanOrder> _loanOrders;

	public LoanOrderListViewAdapter(Context context,
			List<LoanOrder> orders) {
		super(context, new ArrayList<>(), R.layout.ym_layout_listitem_loanproduct,
				new String[] { "name", "amount", "rate",  "bank", "status" },
				new int[] {R.id.id_tv_productname, R.id.id_tv_productamount, R.id.id_tv_productrate,
						R.id.id_tv_bank,  R.id.id_tv_status });
		
		_loanOrders = orders;
	}

	public void notifyDataSetChanged() {
		this.updataListData();
		super.notifyDataSetChanged();
	}
	
	private void updataListData() {
		// A null source list leaves the existing rows untouched.
		if (this._loanOrders != null) {
			mData.clear();
			int size = this._loanOrders.size();
			for (int i = 0; i < size; i++) {
				LoanOrder order = this._loanOrders.get(i);
				// Null items are skipped, so rows count only non-null items: for [a, null, b], b
				// becomes row 1.
				if (order != null) {
					Map<String, BindData> data = new HashMap<String, BindData>();
					data.put("name", new BindData(order.productName));
					data.put("amount", new BindData(order.getDisplayAmount()));
					data.put("rate", new BindData(order.getDisplayRate()));
					data.put("status", new BindData(order.status));
					data.put("bank", new BindData(order.bank));
					mData.add(data);
				}
			}
		}
	}
}
