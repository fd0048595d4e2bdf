/*
 * Binds a list of maps to rows of the certlist_item layout, one map per row; the position doubles
 * as the item ID.
 */
package com.alderel.umplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alderel.umplus.dao.MResource;

import java.util.List;
import java.util.Map;

/** Rows of the certificate list: common name, organization, validity and type of each cert. */
public class CertAdapter extends BaseAdapter {

	/**
	 * Each name is both a key of the row's map and the ID name of its TextView in the row layout.
	 */
	private static final String[] FIELDS = { "commonname", "organization", "validtime", "certtype" };

	private Context context;
	private List<Map<String, String>> data;

	public CertAdapter(Context context, List<Map<String, String>> data) {
		this.context = context;
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused and only a missing one is inflated; all four fields are set
		// again below, so no old text stays.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "certlist_item"),
					parent, false);
		}
		for (String field : FIELDS) {
			((TextView) row.findViewById(MResource.getIdByName(context, "id", field)))
					.setText(data.get(position).get(field));
		}
		return row;
	}
}
