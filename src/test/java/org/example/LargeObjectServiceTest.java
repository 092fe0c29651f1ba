/*
 * Checks LargeObjectService against a live PostgreSQL database: one test stores bytes and reads
 * them back by the returned OID, and the other checks that a failing input stream surfaces its
 * cause and leaves no large object behind.
 */
package org.example;

import static org.junit.Assert.*;

import java.io.*;
import java.sql.*;
import org.junit.Test;
import org.postgresql.PGConnection;
import org.postgresql.ds.PGSimpleDataSource;
import org.postgresql.largeobject.LargeObjectManager;

public class LargeObjectServiceTest {
  private final PGSimpleDataSource ds = new PGSimpleDataSource();
  private final LargeObjectService service = new LargeObjectService(ds);

  {
    // The db.url system property overrides this local default; the service already holds this same
    // data source, so it sees the URL too.
    ds.setURL(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/test?user=postgres"));
  }

  @Test
  public void savedBytesReadBack() throws Exception {
    byte[] data = "large object".getBytes();
    long oid = Long.parseLong(service.saveLargeObject(new ByteArrayInputStream(data)));
    try (Connection c = ds.getConnection()) {
      // The large object API is used inside a transaction here, so auto-commit is switched off
      // before opening.
      c.setAutoCommit(false);
      LargeObjectManager lom = c.unwrap(PGConnection.class).getLargeObjectAPI();
      // Asks for up to 99 bytes, more than the 12 stored, so the whole object is read in one call.
      assertArrayEquals(data, lom.open(oid, LargeObjectManager.READ).read(99));
    }
  }

  @Test
  public void failingStreamRollsBack() throws Exception {
    long before = count();
    IOException cause = new IOException();
    try {
      service.saveLargeObject(new InputStream() {
        public int read() throws IOException {
          throw cause;
        }
      });
      fail();
    } catch (RuntimeException e) {
      // The IOException must arrive wrapped as the cause of a RuntimeException.
      assertSame(cause, e.getCause());
    }
    // An equal count of metadata rows shows that the failed save kept no large object.
    assertEquals(before, count());
  }

  private long count() throws SQLException {
    try (Connection c = ds.getConnection();
        ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM pg_largeobject_metadata")) {
      rs.next();
      return rs.getLong(1);
    }
  }
}
