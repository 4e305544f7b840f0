/*
 * Creates and opens the app's SQLite recipes database, whose single table has one TEXT column per
 * Contact field keyed by integer id, and inserts one Contact per addContact call.
 */
package com.fenvirix.vegetarianrecipes;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * local database of the recipes saved on the phone
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "recipesManager";
	private static final String TABLE_RECIPES = "recipes";

	public DatabaseHandler(Context context) {
		// Schema version 1; the helper runs onCreate the first time the database file is opened.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_RECIPES + "(id INTEGER PRIMARY KEY, name TEXT, imageurl TEXT,"
				+ " tduration TEXT, ingradiants TEXT, description TEXT, servings TEXT, calories TEXT,"
				+ " nutritionalfacts TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addContact(Contact contact) {
		ContentValues values = new ContentValues();
		// The id becomes the primary key, so inserting an id that is already stored fails; insert
		// then returns -1 without throwing and the old row stays.
		values.put("id", contact.id);
		values.put("name", contact.name);
		values.put("imageurl", contact.imageurl);
		values.put("tduration", contact.tduration);
		values.put("ingradiants", contact.ingradiants);
		values.put("description", contact.description);
		values.put("servings", contact.servings);
		values.put("calories", contact.calories);
		values.put("nutritionalfacts", contact.nutritionalfacts);
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_RECIPES, null, values);
		db.close();
	}
}
