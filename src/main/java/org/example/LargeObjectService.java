/*
 * Streams the given bytes into a new PostgreSQL large object within one transaction and returns
 * its OID as a string. Each call borrows its own connection, turns auto-commit off because large
 * objects are only usable inside a transaction, and restores it before closing.
 */
package org.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

public class LargeObjectService {

  private final DataSource dataSource;

  public LargeObjectService(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public String saveLargeObject(InputStream inputStream) throws SQLException {
    Connection connection = dataSource.getConnection();
    try {
      connection.setAutoCommit(false);
    } catch (SQLException e) {
      connection.close();
      throw e;
    }

    try {
      PGConnection pgConnection = connection.unwrap(PGConnection.class);
      LargeObjectManager lobj = pgConnection.getLargeObjectAPI();

      long oid = lobj.createLO(LargeObjectManager.READWRITE);
      LargeObject obj = lobj.open(oid, LargeObjectManager.WRITE);

      try (OutputStream os = obj.getOutputStream()) {
        inputStream.transferTo(os);
      }

      obj.close();
      connection.commit();
      return String.valueOf(oid);
    } catch (SQLException e) {
      // Rolling back also undoes createLO, so a failed write leaves no orphaned large object.
      connection.rollback();
      throw e;
    } catch (IOException e) {
      connection.rollback();
      // Wrapped as unchecked because the method declares only SQLException.
      throw new RuntimeException("Error writing Large Object", e);
    } finally {
      try {
        connection.setAutoCommit(true);
      } finally {
        connection.close();
      }
    }
  }
}
