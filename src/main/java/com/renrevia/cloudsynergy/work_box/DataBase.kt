/*
 * A per-user SQLite database with one table of lock settings. It is opened through the helper and
 * used through two thin wrappers, one for writes and one for queries.
 */
package com.renrevia.cloudsynergy.work_box

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

//当前用户的数据库，由 RootActivity 打开
lateinit var dataBase: DataBase

//每个公司的每个用户一个数据库；gesture、fingerprint 为 0 表示开启
class DataBase(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("create table user_info(user_id text primary key, time integer default 600000, gesture integer default 1, fingerprint integer default 1)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun setData(sql: String, vararg args: Any?) {
        writableDatabase.execSQL(sql, arrayOf(*args))
    }

    /**
     * The caller owns the returned cursor and must close it, as RootActivity does with use.
     */
    fun getData(sql: String, vararg args: String): Cursor {
        return readableDatabase.rawQuery(sql, args)
    }
}
