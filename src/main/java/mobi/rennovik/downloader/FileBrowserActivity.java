/*
 * Browses the directory tree below a root path passed in the "path" intent extra. showDirPath is
 * the single way to change folder: it records mCurrentPath, shows the last path segment and
 * rebuilds the list adapter. Tapping a folder descends and tapping a file hands it to OpenFiles.
 * The up button climbs one level until the current path equals the root, where it closes the
 * activity instead. onStart reuses mCurrentPath once set, so returning from an opened file keeps
 * the folder that was showing.
 */
package mobi.rennovik.downloader;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

public class FileBrowserActivity extends SherlockActivity{

    static final String TAG = "Dir Browser" ; 
    private TextView mPathTextView ;  
    private ListView mListView ;  
    
    private String mCurrentPath ; 
    /**
     * Root taken from the intent in onStart; the up button never climbs above it.
     */
    private String mFullPath ; 
    
    private FileExplorerAdapter mFileBrowserAdapter ;  
    
    private ImageButton mUpBtn ; 
    
    @Override
    public void onCreate (Bundle savedInstanceState){
        setTheme(R.style.Theme_ATMTheme);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle(R.string.file_browser_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dir_browser) ; 
        
        mPathTextView = (TextView)findViewById(R.id.dir_browser_path) ; 
        mListView = (ListView)findViewById(R.id.dir_browser_listview) ; 
        mUpBtn = (ImageButton)findViewById(R.id.dir_browser_up_btn) ; 
        
        mUpBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A case-insensitive match against the root closes the activity, so this button
                // cannot lead above the starting directory.
                if(mCurrentPath.equalsIgnoreCase(mFullPath)){
                    finish() ; 
                }else{
                    gotoUpperPath() ; 
                }
                
            }
        });
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = (File)mFileBrowserAdapter.getItem(position) ; 
                // Folders reload the list in place, and every other entry is opened as a file.
                if(file.isDirectory()){
                    showDirPath(file.getAbsolutePath()) ; 
                }else{
                    OpenFiles.OpenFileByPath(FileBrowserActivity.this, file);
                }
                
            }
        });
    }
    
    void listFiles(String path){
        File file = new File(path); 
        // The list is hidden first and shown again only for a directory with at least one entry. A
        // missing, empty or unreadable directory, for which listFiles returns null, leaves it
        // hidden.
        mListView.setVisibility(View.GONE) ; 
        if(file.exists()){
            File[] files = file.listFiles() ; 
            if(files != null && files.length != 0){ 
                // A fresh adapter is made for each directory and sorted before setAdapter, so the
                // first draw is already ordered.
                mFileBrowserAdapter = new FileExplorerAdapter(this, files, R.layout.browser_list_item);
                mFileBrowserAdapter.sort() ;
                mListView.setVisibility(View.VISIBLE) ; 
                mListView.setAdapter(mFileBrowserAdapter) ; 
                
            }
        }
    }
    
    void gotoUpperPath(){
        // Cuts at the last '/', so "/sdcard/Download/a" becomes "/sdcard/Download"; the root check
        // in the up button stops this before it climbs past the root.
        int idx = mCurrentPath.lastIndexOf('/') ; 
        String path = mCurrentPath.substring(0, idx) ; 
        showDirPath(path) ; 
    }
    
    void setPathName(String path){
        int idx = path.lastIndexOf('/');
        // Shows only the last segment, so "/sdcard/Movies" shows "Movies", while a path ending in
        // '/' or containing no '/' is shown whole.
        if(idx >= 0 && idx < path.length() - 1){
            mPathTextView.setText(path.substring(idx + 1)) ; 
        }else{
            mPathTextView.setText(path) ; 
        }
        
    }
    
    
    void showDirPath (String path){
        mCurrentPath = path ; 
        setPathName(path) ; 
        listFiles(mCurrentPath) ; 
    }
    
    @Override
    protected void onStart (){
        super.onStart() ; 
        
        String path = getIntent().getStringExtra("path") ; 
        Log.e(TAG, path) ; 
        mFullPath = path ;
        
        // onStart runs on every return to the activity. mCurrentPath is null only before the first
        // showDirPath, so later starts stay in the folder last shown, while mFullPath is read
        // again each time.
        showDirPath(mCurrentPath == null ? path : mCurrentPath);
        

    }
    
    @Override 
    public boolean onMenuItemSelected (int featureID, MenuItem item){
       
        switch(item.getItemId()){  
        case android.R.id.home:
            finish() ; 
            break ; 
        }
        // Always returns true, consuming every menu item, not only home.
        return true ; 
        
    }
}
