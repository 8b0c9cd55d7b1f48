/*
 * Shows loan main orders as rows of number, amount, rate and status, each with a nested
 * LinearLayoutListView of its sub-orders. notifyDataSetChanged rebuilds the row maps from the held
 * source list and then lets the base refresh. The base is given an empty list, so no rows exist
 * until that call. setListViewData fills a nested list with a LoanOrderListViewAdapter over the
 * sub-order list it receives, and clicks on those child rows come back through onItemClick to the
 * outer list view.
 */
package com.vallanor.youmi.ui.adapter;

import android.content.Context;
import android.view.View;

import com.vallanor.youmi.models.LoanMainOrder;
import com.vallanor.youmi.models.LoanOrder;
import com.vallanor.youmi.ui.views.LinearLayoutListView;
import com.p2p.jingdai.youmi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoanMainOrderListViewAdapter extends ListViewAdapter  implements
		LinearLayoutListView.OnItemClickListener {

	/**
	 * Held by reference, not copied, so changes to it show only after the next
	 * notifyDataSetChanged.
	 */
	private List<LoanMainOrder> _loanOrders;

	public LoanMainOrderListViewAdapter(Context context,
			List<LoanMainOrder> orders) {
		super(context, new ArrayList<>(), R.layout.ym_layout_listitem_loanorder,
				new String[] { "number", "amount", "rate",  "status", "orders" },
				new int[] {R.id.id_tv_ordernum, R.id.id_tv_amount, R.id.id_tv_rate,
						 R.id.id_tv_status,  R.id.id_listview_orders });
		
		_loanOrders = orders;
	}

	/**
	 * The rows are rebuilt before super because the base refresh reads mData; in the other order
	 * the previous rows would be shown.
	 */
	public void notifyDataSetChanged() {
		this.updataListData();
		super.notifyDataSetChanged();
	}
	
	@Override
	public void setListViewData(LinearLayoutListView listView, List<?> data, int position) {
		// The cast relies on the data being the sub-order list that updataListData stores under
		// "orders".
		LoanOrderListViewAdapter adapter = new LoanOrderListViewAdapter (mContext, (List<LoanOrder>)data);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The tag records the outer row position on the nested list view that onItemClick later
		// forwards.
		listView.setTag(position);

		// This call is what builds the child rows, so it has to come before bindView.
		adapter.notifyDataSetChanged();
		listView.bindView();
	}
	
	private void updataListData() {
		if (this._loanOrders != null) {
			mData.clear();
			int size = this._loanOrders.size();
			for (int i = 0; i < size; i++) {
				LoanMainOrder order = this._loanOrders.get(i);
				if (order != null) {
					Map<String, BindData> data = new HashMap<String, BindData>();
					data.put("number", new BindData(order.orderNumber));
					data.put("amount", new BindData(order.getDisplayAmount()));
					data.put("rate", new BindData(order.getDisplayRate()));
					data.put("status", new BindData(order.status));
					// An order with no sub-orders gets no "orders" key in its row map.
					if (order.orders != null) {
						data.put("orders", new BindData(Arrays.asList(order.orders)));
					}
					mData.add(data);
				}
			}
		}
	}

	@Override
	public void onItemClick(LinearLayoutListView listView, View view, int position,
			int child, int id) {
        // Only the nested list view and the child row position are passed on; view, child and id
        // are not used.
        getLinearLayoutListView().onClildClick(listView, position);
	}
}
