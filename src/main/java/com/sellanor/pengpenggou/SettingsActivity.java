package com.sellanor.pengpenggou;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SettingsActivity extends Activity {
	private TextView textViewDisclaimer;
	
	public void onClickGoBack(View v){
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		textViewDisclaimer = (TextView)findViewById(R.id.textViewDisclaimer);
		// If reading fails partway, whatever was read so far is still shown, possibly nothing.
		// The bytes are decoded once at the end, so a character split across two reads stays whole.
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();

		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(getAssets().open("Disclaimer.txt"));

			byte[] b=new byte[1024];

			int i=0;
			while(true){
				if((i=bis.read(b))==-1){
					break;
				}
				bytes.write(b, 0, i);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// bis stays null when opening the asset failed, so there is nothing to close.
			if(bis!=null){
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		textViewDisclaimer.setText(bytes.toString());
	}
	
}
