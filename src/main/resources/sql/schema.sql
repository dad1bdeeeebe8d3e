-- PostgreSQL schema of the receiver (see dao/sqlmaps/Vaccine.xml)

-- configuration cache (name / value)
CREATE TABLE cache (
	name	varchar(100) PRIMARY KEY,
	value	varchar(255)
);

-- one row for each VC update
CREATE TABLE vc_info (
	vc_info_seq	serial PRIMARY KEY,
	server_ip	varchar(40),
	vc_category	integer NOT NULL,
	vc_version	varchar(100),
	vcupdate_status	varchar(255),
	crt_time	timestamp NOT NULL DEFAULT now(),
	mod_time	timestamp
);
