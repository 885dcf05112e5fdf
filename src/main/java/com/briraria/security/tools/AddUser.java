/*
 * Command-line tool that registers a user from the certificate on a USB key. It reads the
 * certificate through USBKeyImpl, then inserts a user_info row and a user row, linked by
 * userInfo_id, in one MySQL transaction, storing the encoded certificate and its serial id. The
 * ids are random UUIDs drawn once when the class loads, so repeated addUser calls in one JVM reuse
 * them. main runs it only when a user name is given as the first argument.
 */
package com.briraria.security.tools;

import com.briraria.security.usbkey.USBKeyImpl;
import com.briraria.security.util.CertificateUtils;

import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

public class AddUser {
	private static USBKeyImpl usbKeyImpl = new USBKeyImpl();
	

	
	private static String dbmodel = "briraria_db_ef_dev";
	
	private static String userName = "测试用户";
	
	private static String id = UUID.randomUUID().toString();
	
	private static String userInfo_id  = UUID.randomUUID().toString();
	
	public static void setId(String id) {
		AddUser.id = id;
	}
	
	
	public static void setUserName(String userName) {
		AddUser.userName = userName;
	}
	
	public static void addUser(){
		
		String infosql = "select * from user_info;";
		String usersql = "select * from user;";
		Connection con = null;
		
	    try {
	        X509Certificate certificate =usbKeyImpl.getCertificate();
	        byte[]  bytes=certificate.getEncoded();
	        String serialId = CertificateUtils.getSerialNumber(certificate);
	        
	        // If getConnection failed it returned null, so the next call throws; the catch then
	        // skips rollback, and the close failure in finally is only printed.
	        con = getConnection();
	        // Auto-commit is off so that both inserts commit or roll back together.
	        con.setAutoCommit(false);
	    	Statement stmt =con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE , ResultSet.CONCUR_UPDATABLE);
	    	ResultSet rs=stmt.executeQuery(infosql);
	    	rs.moveToInsertRow();
	    	rs.updateString("id",userInfo_id);
	    	rs.updateString("name",userName);
	    	rs.insertRow();
	    	rs.moveToCurrentRow();
	    	
	    	// Executing a new query on stmt closes rs, so the user_info insert must be complete
	    	// first.
	    	ResultSet rs1=stmt.executeQuery(usersql);
	    	rs1.moveToInsertRow();
	    	rs1.updateString("id",id);
	    	rs1.updateString("password","1");
	    	rs1.updateString("userInfo_id",userInfo_id);
	    	rs1.updateString("username",userName);
	    	rs1.updateBytes("certificate_data",bytes);
	    	rs1.updateString("serialid",serialId);
	    	rs1.insertRow();
	    	rs1.moveToCurrentRow();
	    	
	    	con.commit();
		}   catch (Exception e) {
			e.printStackTrace();
            try {
				if (con != null) {
					con.rollback();
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			// The failure reaches main, so the tool exits with an error instead of as if the user
			// were added.
			throw new IllegalStateException("添加用户失败!", e);
		}finally{
	    	
		try {
			con.close();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
    	
		}
	}
	
	public static void main(String[] args) {
		 
		if(args.length>=1){
			 setUserName(args[0]);
			 addUser();
		}
	}
	
	private static Connection getConnection() {
		Connection con = null;
		try {
			Class.forName("com.mysql.jdbc.Driver");
			String url = "jdbc:mysql://localhost:3306/" + dbmodel+"?useUnicode=true&characterEncoding=utf-8&"+"autoReconnect=true";
			// Credentials come from the dbUser and dbPassword system properties, with built-in
			// defaults.
			con = DriverManager.getConnection(url, System.getProperty("dbUser", "root"), System.getProperty("dbPassword", "db_password"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return con;
		
	}
	
}
