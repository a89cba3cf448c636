/*
 * Binds a list of Country records to a spinner, showing each entry's flag image, name and code in
 * a row inflated from one shared layout. getView renders the closed spinner and getDropDownView
 * renders the open list. Both reuse a recycled row when one is passed and decode the flag bytes on
 * every call. getPosition turns a code string into a list index so a caller can select the
 * matching entry.
 */
package evnedor.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import evnedor.android.R;
import evnedor.android.utils.Country;

import java.util.List;

public class CountryAdapter extends BaseAdapter implements SpinnerAdapter {

	private final static String TAG = "CountryAdapter";

	private final Context context;
	private final List<Country> data;

	public CountryAdapter(Context context, List<Country> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Country getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View rowView;

		// A new row is inflated only when none is recycled; a recycled row keeps its old contents,
		// so every view is overwritten below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.paises_item, parent, false);
		} else {
			rowView = convertView;
		}
		final Country item = data.get(position);
		ImageView ivBandeira = (ImageView) rowView
				.findViewById(R.id.ivBandeira);
		TextView tvPaisesItem = (TextView) rowView
				.findViewById(R.id.tvPaisesItem);
		TextView tvPaisesItemCd = (TextView) rowView
				.findViewById(R.id.tvPaisesItemCd);

		// The flag bytes are decoded into a new Bitmap on each call; if the bytes cannot be
		// decoded, decodeByteArray returns null and the image is cleared.
		final Bitmap bandeira = BitmapFactory.decodeByteArray(
				item.getBandeira(), 0, item.getBandeira().length);
		ivBandeira.setImageBitmap(bandeira);
		tvPaisesItem.setText(item.getNome());
		tvPaisesItemCd.setText(item.getCodigo());
		return rowView;

	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		final View rowView;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.paises_item, parent, false);
		} else {
			rowView = convertView;
		}

		// Only drop-down rows get this background, though they share their layout with getView.
		rowView.setBackgroundColor(Color.parseColor("#004899"));
		final Country item = data.get(position);
		ImageView ivBandeira = (ImageView) rowView
				.findViewById(R.id.ivBandeira);
		TextView tvPaisesItem = (TextView) rowView
				.findViewById(R.id.tvPaisesItem);
		TextView tvPaisesItemCd = (TextView) rowView
				.findViewById(R.id.tvPaisesItemCd);

		final Bitmap bandeira = BitmapFactory.decodeByteArray(
				item.getBandeira(), 0, item.getBandeira().length);
		ivBandeira.setImageBitmap(bandeira);
		tvPaisesItem.setText(item.getNome());
		tvPaisesItemCd.setText(item.getCodigo());
		return rowView;

	}

	/**
	 * Compares each getSigla value case-insensitively and returns the first match, so "ab" matches
	 * "AB". If nothing matches, it logs the code and falls back to index 0, or to -1 when the list
	 * is empty.
	 */
	public int getPosition(String codePais) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getSigla().equalsIgnoreCase(codePais))
				return i;
		}
		Log.e(TAG, "Pais desconhecido: " + codePais);
		// Retorna o primeiro
		if (data.size() > 0)
			return 0;
		return -1;
	}

}
