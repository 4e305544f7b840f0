/*
 * Feeds a list with one row per entry of two parallel arrays, each row showing a name and an image
 * fetched from the matching url. getView shows a cached bitmap at once or starts a LoadImage task,
 * which downloads and decodes off the main thread. Back on the main thread, the task adds the
 * bitmap to a static cache and sets it only if the row still wants that url.
 */
package com.fenvirix.vegetarianrecipes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * list of recipe images with their names, each image loaded from its url
 */
public class Lazyimg extends BaseAdapter {

	/**
	 * Static, so bitmaps persist across adapter instances; entries are never removed.
	 */
	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private Activity activity;
	private String[] imageurls,names;

	public Lazyimg(Activity activity, String[] imageurls, String[] names) {
		this.activity=activity;
		this.imageurls=imageurls;
		this.names=names;
	}

	public int getCount() {
		// The row count comes from imageurls alone, so names must be at least as long.
		return imageurls.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		// Rows are recycled, so the tag and image below must be reset on every call.
		if(convertView==null)
			vi = activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
		TextView text=(TextView)vi.findViewById(R.id.text);
		ImageView image=(ImageView)vi.findViewById(R.id.image);
		text.setText(names[position]);
		// The tag records which url this row now wants; a late task for an earlier url sees the
		// mismatch and leaves the image alone.
		image.setTag(imageurls[position]);
		Bitmap bitmap=cache.get(imageurls[position]);
		// A null bitmap clears whatever image a recycled row still showed.
		image.setImageBitmap(bitmap);
		if(bitmap==null)
			new LoadImage(image, imageurls[position]).execute();
		return vi;
	}

	/**
	 * loading an image from its url in the background
	 */
	class LoadImage extends AsyncTask<Void, Void, Bitmap> {

		private ImageView image;
		private String url;

		LoadImage(ImageView image, String url) {
			this.image=image;
			this.url=url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				InputStream in = new URL(url).openStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Only successes are cached, so a failed url is tried again the next time its row is
			// shown.
			if(bitmap!=null)
				cache.put(url, bitmap);
			if(url.equals(image.getTag()))
				image.setImageBitmap(bitmap);
		}
	}
}
