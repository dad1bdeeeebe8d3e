/*
 * Holds one record of a server address, device code, version, update status, creation and
 * modification timestamps and log text, exposed only through plain getters and setters.
 */
package model;

import common.BaseObject;

import java.sql.Timestamp;

//VC 정보 관리 데이터베이스 자료구조


public class VCUpdateData extends BaseObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Sequence key; its accessors are named getVcupdate_seq and setVcupdate_seq, so anything that
	 * maps by accessor name sees it as vcupdate_seq, not vc_info_seq.
	 */
	private int vc_info_seq;

	private String server_ip;
	
	//장비코드( 디바이스코드 )
	private int vc_category;
	//VC 버젼정보
	private String vc_version;
	
	//업데이트 상태
	private String vcupdate_status;
	
	/**
	 * Both timestamps stay null until a setter assigns them.
	 */
	private Timestamp crt_time;
	
	private Timestamp mod_time;
	
	private String szUpdateLog;
	
	public String getServer_ip()
	{
		return server_ip;
	}

	public void setServer_ip(String server_ip)
	{
		this.server_ip = server_ip;
	}

	public int getVc_category()
	{
		return vc_category;
	}

	public void setVc_category(int vc_category)
	{
		this.vc_category = vc_category;
	}

	public String getSzUpdateLog()
	{
		return szUpdateLog;
	}

	public void setSzUpdateLog(String szUpdateLog)
	{
		this.szUpdateLog = szUpdateLog;
	}

	/**
	 * Reads and writes the vc_info_seq field despite the different accessor name.
	 */
	public int getVcupdate_seq()
	{
		return vc_info_seq;
	}

	public void setVcupdate_seq(int vcupdate_seq)
	{
		this.vc_info_seq = vcupdate_seq;
	}

	public String getVc_version()
	{
		return vc_version;
	}

	public void setVc_version(String vc_version)
	{
		this.vc_version = vc_version;
	}

	public String getVcupdate_status()
	{
		return vcupdate_status;
	}

	public void setVcupdate_status(String vcupdate_status)
	{
		this.vcupdate_status = vcupdate_status;
	}

	public Timestamp getCrt_time()
	{
		return crt_time;
	}

	public void setCrt_time(Timestamp crt_time)
	{
		this.crt_time = crt_time;
	}

	public Timestamp getMod_time()
	{
		return mod_time;
	}

	public void setMod_time(Timestamp mod_time)
	{
		this.mod_time = mod_time;
	}

}
