// Stand-in for xUtils 2 (com.lidroid.xutils, not on Maven Central): DbConfig, the database name handed to DbUtils.create.
package com.lidroid.xutils.config;

public class DbConfig {

    private String dbName = "xUtils.db";

    public DbConfig setDbName(String dbName) {
        this.dbName = dbName;
        return this;
    }

    public String getDbName() {
        return dbName;
    }
}
