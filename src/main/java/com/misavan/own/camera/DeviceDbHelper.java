/*
 * Opens the app's SQLite database and reads its device table into CameraMate objects. The created
 * flag links the open-helper callbacks to loadCameras: once onCreate or onUpgrade has run on this
 * helper, loadCameras returns an empty list without querying. Query errors are swallowed, so
 * callers get an empty list rather than an exception.
 */
package com.misavan.own.camera;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.misavan.own.md.mate.CameraMate;

import java.util.ArrayList;
import java.util.List;

public class DeviceDbHelper extends SQLiteOpenHelper {
	/**
	 * Only onCreate and onUpgrade set this, and only loadCameras reads it.
	 */
	private boolean created = false;

	public DeviceDbHelper(Context context) {
		super(context, "siteEnforcementRecorder.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		created = true;
	}

	//1.必须在该类中实现该方法。
	//2.数据库版本变化的时候自动取调这个方法，也就是说，如果修改了表字段等操作的话数据库的版本号就必须相应的变化。
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		created = true;
	}

	//显示全部的设备信息
	public List<CameraMate> loadCameras() {
		List<CameraMate> list = new ArrayList<CameraMate>();
		// A database this helper has just created or upgraded is treated as holding no devices.
		if (created) {
			return list;
		}
		Cursor cursor = null;
		//获取数据库内容
		try {
			cursor = getReadableDatabase().query("device", new String[] { "d_id", "d_dev_type", "d_devid", "d_name", "d_pwd","d_userid"},
									 null, null, null, null, null);
		} catch (SQLiteException e) {
		}finally {
			// Rows are read in finally, so a failed query leaves cursor null and the list empty.
			// Each row's d_id, d_name, d_devid, d_pwd and d_dev_type go into the five-argument
			// CameraMate constructor.
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int id = cursor.getInt(cursor.getColumnIndex("d_id"));
					String name = cursor.getString(cursor.getColumnIndex("d_name"));
					String did = cursor.getString(cursor.getColumnIndex("d_devid"));
					String pwd = cursor.getString(cursor.getColumnIndex("d_pwd"));
					String devType = cursor.getString(cursor.getColumnIndex("d_dev_type"));
					cursor.getInt(cursor.getColumnIndex("d_userid"));
					list.add(new CameraMate(id, name, did, pwd, devType));
				}
				cursor.close();
			}
		}

		return list;
	}
}
