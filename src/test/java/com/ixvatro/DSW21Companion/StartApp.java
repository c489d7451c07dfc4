/*
 * Runs the app's launcher activity for a single look at its first screen. The base URL override is
 * set before the activity is built, so it is already in place during setup. The decor view is then
 * measured and laid out at a fixed 1080×1920, its visible texts are printed depth first, and it is
 * drawn into a bitmap of the same size. Drawing needs a measured, laid-out tree, which is why it
 * comes last.
 */
package com.ixvatro.DSW21Companion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The start command (README): runs the app in its host, Robolectric, against the stand-in server (stubs/server).
 * Launches the launcher activity, prints the texts on screen and writes a picture of it to target/screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		AppConfig.BaseUrlOverride = StandInServer.start().url("");
		Activity activity = Robolectric.buildActivity(DSW21Activity.class).setup().visible().get();
		View root = activity.getWindow().getDecorView().getRootView();
		// Forces the tree to exactly the bitmap's size, so the drawn picture covers the whole tree
		// and matches the picture's bounds.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so target must already exist there, as it
		// does under Maven; otherwise FileOutputStream throws FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			// PNG is lossless, so the quality value 100 is ignored; try-with-resources closes the
			// stream even if compress throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/screen.png");
	}

	/**
	 * Prints each TextView that is shown and has text, going depth first in child order. isShown
	 * also checks every ancestor's visibility, so texts inside hidden containers are skipped.
	 */
	private static void printTexts(View view)
	{
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
		{
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
