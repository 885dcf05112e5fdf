/*
 * Runs AddUser.main against the MariaDB database and checks what it writes. A run with a name must
 * write one user_info row with that name and one user row linked to it, holding the token
 * certificate and its hex serial. A run with no argument must leave the row count of both tables
 * unchanged.
 */
package com.briraria.security.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.briraria.security.TestKeys;

/** Runs against the server that stubs/mariadb.sh starts and the token that stubs/token.sh prepares. */
public class AddUserTest {
	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/briraria_db_ef_dev?characterEncoding=utf8",
				"root", "db_password");
	}

	@Test
	public void addsTheTokenCertificateAsANewUser() throws Exception {
		// nanoTime makes the name unique, so the lookup finds only this run's row even if earlier
		// runs left rows behind.
		String name = "测试用户" + System.nanoTime();
		AddUser.main(new String[] {name});
		X509Certificate certificate = TestKeys.certificate(TestKeys.NODE);
		try (Connection con = connect();
				PreparedStatement info = con.prepareStatement("select id from user_info where name = ?");
				PreparedStatement user = con.prepareStatement(
						"select username, password, certificate_data, serialid from user where userInfo_id = ?")) {
			info.setString(1, name);
			ResultSet infoRow = info.executeQuery();
			assertTrue(infoRow.next());
			String infoId = infoRow.getString(1);
			// A second row would mean AddUser wrote the name twice.
			assertFalse(infoRow.next());
			user.setString(1, infoId);
			ResultSet userRow = user.executeQuery();
			assertTrue(userRow.next());
			assertEquals(name, userRow.getString("username"));
			// AddUser is expected to store the fixed password "1" together with the certificate's
			// DER bytes.
			assertEquals("1", userRow.getString("password"));
			assertArrayEquals(certificate.getEncoded(), userRow.getBytes("certificate_data"));
			assertEquals(certificate.getSerialNumber().toString(16), userRow.getString("serialid"));
			assertFalse(userRow.next());

			// user rows point to user_info through userInfo_id, so they are deleted first, and the
			// test leaves no rows behind.
			for (String delete : new String[] {"delete from user where userInfo_id = ?", "delete from user_info where id = ?"}) {
				try (PreparedStatement statement = con.prepareStatement(delete)) {
					statement.setString(1, infoId);
					statement.executeUpdate();
				}
			}
		}
	}

	@Test
	public void writesNothingWithoutAUserName() throws Exception {
		// Adding both counts in one query lets a single comparison catch a row added to either
		// table.
		String count = "select (select count(*) from user) + (select count(*) from user_info)";
		try (Connection con = connect(); Statement statement = con.createStatement()) {
			ResultSet before = statement.executeQuery(count);
			before.next();
			long rows = before.getLong(1);
			AddUser.main(new String[0]);
			ResultSet after = statement.executeQuery(count);
			after.next();
			assertEquals(rows, after.getLong(1));
		}
	}
}
