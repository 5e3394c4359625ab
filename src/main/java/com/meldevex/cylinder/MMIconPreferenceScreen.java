/*
 * Preference row that shows a remote banner image and opens a click-through address when tapped.
 * Each bind starts a background thread that downloads the image, scales it to exactly 320 by 48,
 * and posts it to the ImageView. A failed download leaves the view as it was.
 */
package com.meldevex.cylinder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MMIconPreferenceScreen extends Preference {
	private static int partnerid = 0;
	private static int imageSize = 4;
	private static String browser = "app_android";
	/**
	 * Both addresses are built once, when the class loads, from partnerid, imageSize and browser,
	 * so later changes to those fields do not reach them.
	 */
	static String imageUrl = "http://ads.buzzcity.net/show.php?partnerid="
			+ partnerid + "&imgsize=" + imageSize + "&browser=" + browser;
	private String downloadUrl = "http://click.buzzcity.net/click.php?partnerid="
			+ partnerid + "&browser=" + browser;

	public static String h_useragent;
	private ImageView imgViewAD = null;

	private Context context_ = null;


	private static final int imgHeight = 48;
	private static final int imgWidth = 320;

	/**
	 * All constructors lead here, where the layout is set and the context is kept for starting the
	 * link activity.
	 */
	public MMIconPreferenceScreen(Context context, AttributeSet attrs,
			int defStyle, int iconRes) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.mm);
		context_ = context;
	}

	public MMIconPreferenceScreen(Context context, AttributeSet attrs,
			int iconRes) {
		this(context, attrs, 0, iconRes);
	}

	public MMIconPreferenceScreen(Context context, int iconRes) {
		this(context, null, iconRes);
	}

	public MMIconPreferenceScreen(Context context, AttributeSet attrs) {
		this(context, attrs, 0, R.drawable.icon);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		return LayoutInflater.from(getContext()).inflate(R.layout.mm, parent,
				false);
	}

	@Override
	public void onBindView(View view) {
		// Must be assigned before fillADImage, which captures this view for its thread.
		imgViewAD = view.findViewById(R.id.ImageView);
		// The image is fetched off the main thread each time the view is bound.
		fillADImage();
		imgViewAD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doAdLink();
			}

		});
		super.onBindView(view);
	}

	/**
	 * Any failure, such as no app being able to handle the address, is swallowed without feedback.
	 */
	private void doAdLink() {
		try {
			Intent myIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(downloadUrl));
			context_.startActivity(myIntent);
		} catch (Exception e) {
		}
	}

	public void fillADImage() {
		// Copied to a final local so that a later bind, which replaces imgViewAD, does not
		// redirect this download.
		final ImageView imageView = imgViewAD;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap resultImage = getBitmapFromURL(imageUrl);
				if (resultImage != null) {
					imageView.post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageBitmap(resultImage);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Blocks on the network, so it must run off the main thread. It returns null on an IOException
	 * or when the stream does not decode.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap = null;

		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = resizeBitmap(BitmapFactory.decodeStream(input));
			input.close();
			connection.disconnect();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	private static Bitmap resizeBitmap(Bitmap img) {
		if (img == null) {
			return null;
		}
		// Each axis is scaled on its own, so the aspect ratio is not kept: 640 by 96 scales by 0.5
		// and 0.5, while 300 by 60 scales by about 1.067 and 0.8.
		if (img.getWidth() != imgWidth || img.getHeight() != imgHeight) {
			int width = img.getWidth();
			int height = img.getHeight();
			float scaleWidth = ((float) imgWidth) / width;
			float scaleHeight = ((float) imgHeight) / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			return Bitmap.createBitmap(img, 0, 0, width, height, matrix,
					true);
		} else {
			return img;
		}
	}
}
