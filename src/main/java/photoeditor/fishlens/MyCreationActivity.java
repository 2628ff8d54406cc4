/*
 * Lists the files in the FisheyeCamera folder under the shared Pictures directory and shows them
 * in a two-column grid through ImageListAdapter. onCreate creates the folder if needed, then loads
 * it once.
 */
package photoeditor.fishlens;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;

public class MyCreationActivity extends Activity
{
	File creationDir;
	ArrayList<String> creationPaths = new ArrayList<String>();
	GridView gridView;
	ImageListAdapter gridAdapter;

	private void loadCreations()
	{
		if (creationDir.exists())
		{
			// listFiles returns null on an I/O error, so the loop is guarded. Subdirectories are
			// skipped and only regular files are added.
			final File[] files = this.creationDir.listFiles();  // Get list of files
			if(files != null)
				for (int i = 0; i <files.length; i++)
				{
					if(files[i].isFile())
					{
						Log.e("fileList", files[i].getAbsolutePath());
						creationPaths.add(files[i].getAbsolutePath());
					}
				}

			// An empty folder leaves the grid with no adapter, so nothing is shown.
			if (creationPaths.size() > 0)
			{
				gridAdapter = new ImageListAdapter(MyCreationActivity.this, creationPaths);
				gridView.setAdapter(gridAdapter);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_creation);

		// mkdirs creates the folder when it is missing, so loadCreations normally finds it
		// present.
		creationDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/FisheyeCamera/");
		creationDir.mkdirs();

		gridView = (GridView) findViewById(R.id.grid_video);
		gridView.setNumColumns(2);
		gridView.setHorizontalSpacing(2);
		gridView.setVerticalSpacing(2);
		loadCreations();
	}
}
