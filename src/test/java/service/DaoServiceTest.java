/*
 * Integration test for VaccineDao against the configured database. connect builds a JDBC
 * connection from the decrypted properties at DaoService.DB_PROPERTIES_PATH, and
 * VcReceiverThreadTest reuses it. The test inserts a vc_info row through the DAO and reads it back
 * with plain SQL. It also adds a cache row directly, checks that selectCacheList returns it, and
 * deletes that row afterwards.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.JasyptUtility;

import dao.VaccineDao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import model.Cache;
import model.VCUpdateData;

import org.junit.Test;

/**
 * Needs the database of bin/db.sh; DBPROPERTIES_PATH points at conf (see pom.xml).
 */
public class DaoServiceTest {

	/**
	 * Reads url, username and password through JasyptUtility, so ENC(...) values arrive decrypted.
	 * The caller owns the connection and must close it.
	 */
	public static Connection connect() throws Exception {
		Properties properties = JasyptUtility.getDbPropertis(DaoService.DB_PROPERTIES_PATH);
		return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("username"),
				properties.getProperty("password"));
	}

	@Test
	public void vaccineDaoWritesUpdatesAndReadsTheCache() throws Exception {
		VaccineDao vaccineDao = (VaccineDao) DaoService.getDao(VaccineDao.class);
		// nanoTime makes the version unique, so the query by vc_version finds only this run's row.
		String version = "dao-" + System.nanoTime();
		VCUpdateData vcdata = new VCUpdateData();
		vcdata.setServer_ip("127.0.0.1");
		vcdata.setVc_category(2);
		vcdata.setVc_version(version);
		vcdata.setVcupdate_status("Y");
		vaccineDao.insertVcInfo(vcdata);

		try (Connection connection = connect()) {
			PreparedStatement select = connection.prepareStatement(
					"SELECT server_ip, vc_category, vcupdate_status, crt_time FROM vc_info WHERE vc_version = ?");
			select.setString(1, version);
			ResultSet row = select.executeQuery();
			assertTrue(row.next());
			assertEquals("127.0.0.1", row.getString(1));
			assertEquals(2, row.getInt(2));
			assertEquals("Y", row.getString(3));
			// crt_time is never set on vcdata, yet the test expects the stored row to have a
			// non-null timestamp.
			assertTrue(row.getTimestamp(4) != null);

			connection.createStatement().executeUpdate("INSERT INTO cache VALUES ('daoTestName', 'daoTestValue')");
			try {
				Map<String, String> cacheMap = new HashMap<String, String>();
				// The rows come back as a list, and are put into a map keyed by name so the
				// inserted row can be found among whatever else the cache table holds.
				for (Cache cache : vaccineDao.selectCacheList(new Cache())) {
					cacheMap.put(cache.getName(), cache.getValue());
				}
				assertEquals("daoTestValue", cacheMap.get("daoTestName"));
			} finally {
				// The cache row is deleted in a finally block so that a failed assertion does not
				// leave it in the table.
				connection.createStatement().executeUpdate("DELETE FROM cache WHERE name = 'daoTestName'");
			}
		}
	}
}
