/*
 * Room data access for the tab_sensor table: it inserts or replaces rows, reads all rows or
 * filtered rows, lists distinct column values, and deletes everything.
 */
package com.alrenia.db.sensor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * 传感器CRUD
 */
@Dao
public interface SensorDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SensorEntity entity);

    @Query("select * from tab_sensor")
    List<SensorEntity> getAll();

    /**
     * Matches all three columns exactly and returns the newest rows first by time.
     */
    @Query("select * from tab_sensor where mac = :mac and name = :name and msg = :msg order by time desc")
    List<SensorEntity> find(String mac, String name, String msg);

    @Query("select distinct mac from tab_sensor")
    String[] groupByMac();

    @Query("select distinct name from tab_sensor")
    String[] groupByName();

    @Query("select distinct msg from tab_sensor")
    String[] groupByType();

    @Query("delete from tab_sensor")
    void clean();
}
