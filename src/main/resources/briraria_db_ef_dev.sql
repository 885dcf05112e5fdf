-- The database that AddUser writes to: a user_info row and a user row linked to it, which holds
-- the USB token's certificate. Loading it again changes nothing.
CREATE DATABASE IF NOT EXISTS briraria_db_ef_dev CHARACTER SET utf8mb4;
USE briraria_db_ef_dev;

CREATE TABLE IF NOT EXISTS user_info (
  id CHAR(36) NOT NULL PRIMARY KEY,
  name VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS user (
  id CHAR(36) NOT NULL PRIMARY KEY,
  password VARCHAR(255),
  userInfo_id CHAR(36),
  username VARCHAR(255),
  certificate_data BLOB,
  serialid VARCHAR(64),
  FOREIGN KEY (userInfo_id) REFERENCES user_info (id)
);
