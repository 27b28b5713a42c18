/*
 * Adapts a File array for the directory list in FileBrowserActivity, which supplies the array and
 * calls sort before attaching the adapter. Each row gets an icon chosen by matching the name
 * against extension arrays from resources, plus its name, size and last-modified date formatted by
 * Utils.
 */
package mobi.rennovik.downloader;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class FileExplorerAdapter extends BaseAdapter {
	public final static String TAG = "FileExplorerAdapter";

	File[] itemList = null;
	private LayoutInflater inflater = null;
	int id;
	Context context;

	public FileExplorerAdapter(Activity activity, File[] mCurrentFiles, int id) {

		this.id = id;
		this.context = activity;
		this.itemList = mCurrentFiles;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public int getCount() {
		return itemList.length;
	}

	/**
	 * Return the File at the given position.
	 */
	@Override
	public Object getItem(int position) {
		return itemList[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they follow the order sort leaves in the array.
		return position;
	}

	public static final int SORT_BY_SIZE_DESC = 0;
	public static final int SORT_BY_SIZE_ASC = 1;
	public static final int SORT_BY_NAME_ASC = 2;
	public static final int SORT_BY_NAME_DESC = 3;

	
	/**
	 * Bubble sort from the end toward i, swapping neighbours when compare says so. For ["b.txt",
	 * "a.torrent", "a.txt"], pass 0 keeps (a.torrent, a.txt) and swaps (b.txt, a.torrent) to give
	 * [a.torrent, b.txt, a.txt], then pass 1 swaps (b.txt, a.txt) to give [a.torrent, a.txt,
	 * b.txt].
	 */
	void sort() {
	    if (itemList != null) {
            for (int i = 0; i < itemList.length - 1; i++) {
                for (int j = itemList.length - 2; j >= i; j--) {
                    if (compare(itemList[j], itemList[j + 1])){
                        swap(itemList, j, j + 1);
                    }
                }
            }
        }
    }

    // Torrent files first, then by name
    private boolean compare(File info1, File info2) {
        boolean swap = false;
        if(info1.getName().endsWith(".torrent") && !info2.getName().endsWith(".torrent")){
            swap = false ;
        }else if(info2.getName().endsWith(".torrent") && !info1.getName().endsWith(".torrent")){
            swap = true ;
        }else if (info1.getName().compareTo(info2.getName()) > 0) {
            swap = true;
        }
        
        
        return swap;
    }

    private void swap(File[] infos, int idx1, int idx2) {
        File obj1 = infos[idx1];
        infos[idx1] = infos[idx2];
        infos[idx2] = obj1;
    }
    

	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Rows are recycled, so the icon and all three texts are set again on every call.
			convertView = inflater.inflate(id, null);
		}

		TextView fileNameTextView = (TextView)convertView.findViewById(R.id.file_name);
		TextView totalSizeTextView = (TextView)convertView.findViewById(R.id.file_size);
		TextView lastModifyTextView = (TextView)convertView.findViewById(R.id.file_modify);
		ImageView appIcon = (ImageView) convertView.findViewById(R.id.file_icon);

		File info = (File) getItem(position);

		// Folders always get the folder icon. For files the arrays are checked in the order video,
		// image, torrent, text, so a name matching several takes the first match, and the arrays
		// are read from resources again for each row.
		if (info.isDirectory()) {
			appIcon.setImageResource(R.drawable.filetype_ic_folder);
		} else {
			String fileName = info.getName();
			if(OpenFiles.checkEndsWithInStringArray(fileName, context.getResources().getStringArray(R.array.fileEndingVideo))){
			    appIcon.setImageResource(R.drawable.filetype_ic_video);
			}else if(OpenFiles.checkEndsWithInStringArray(fileName, context.getResources().getStringArray(R.array.fileEndingImage))){
			    appIcon.setImageResource(R.drawable.filetype_ic_img);
			}else if(OpenFiles.checkEndsWithInStringArray(fileName, context.getResources().getStringArray(R.array.fileEndingTorrent))){
			    appIcon.setImageResource(R.drawable.filetype_ic_btf);
			}else if(OpenFiles.checkEndsWithInStringArray(fileName, context.getResources().getStringArray(R.array.fileEndingText))){
               appIcon.setImageResource(R.drawable.filetype_ic_text);
            }else{
	            appIcon.setImageResource(R.drawable.filetype_ic_other);
			}
			
		}
		
		fileNameTextView.setText(info.getName());
		// Size and date are read from disk each time the row binds, not cached in the adapter.
		totalSizeTextView.setText(Utils.formatSize(info.length()));
		lastModifyTextView.setText(Utils.formatDate(info.lastModified()));
		return convertView;
	}

}
