/*
 * A pool whose connections are P1DBConnection objects, each named by getConnnectionName from the
 * "SpaceTask" prefix and its connection number.
 */
package com.brimevan.p1.transfer;

import com.brimevan.p1.DBConnection;
import com.brimevan.p1.DBConnectionPool;

import java.sql.SQLException;

public class P1DBConnectionPool extends DBConnectionPool {
    public DBConnection newConnection(int connectionNo) throws SQLException {
        return new P1DBConnection(this, getConnnectionName("SpaceTask",
                connectionNo));
    }
}
