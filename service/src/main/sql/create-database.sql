-- Creates the database of the POS satellite and the user that jetty-env.xml's data source logs in with.
-- The tables are created by the service itself: /pos?reset=create
CREATE DATABASE IF NOT EXISTS pos_db CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'pos'@'localhost' IDENTIFIED BY 'pos';
GRANT ALL PRIVILEGES ON pos_db.* TO 'pos'@'localhost';
