/*
 * Handles one update connection. It receives a file over the socket, answers the sender with an
 * int status, and on success moves the file, runs an update script and stores the outcome. run
 * calls receiverFile first, and only a status of 1 leads to loadConfig and then vcupdate. That
 * order matters because setUpdateValue looks up the server IP from cacheMap. The fields sgaFlag,
 * orifilePath and orifileName carry what receiverFile read into the update step.
 */
package main;

import common.CommonUtility;
import common.DaemonManager;
import common.DirectoryUtility;

import dao.VaccineDao;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Cache;
import model.VCUpdateData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import service.DaoService;

public class VcReceiverThread implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(VcReceiverThread.class);

	/**
	 * Shared by every receiver thread and looked up once, when the class loads.
	 */
	private static final VaccineDao vaccineDao = (VaccineDao)DaoService.getDao(VaccineDao.class);

	private Socket socket;
	/**
	 * Maps configuration names to values; it is null until loadConfig runs and is read by
	 * getServerIp.
	 */
	private Map<String, String> cacheMap;
	/**
	 * First value read from the stream. "2" selects the ClamAV directory and update, "1" the SGA
	 * ones.
	 */
	private String sgaFlag = "";

	/**
	 * Set only after the received byte count matches the announced size.
	 */
	private String orifilePath = "";
	/**
	 * Base name of the third string sent; it becomes the move target's file name and the script
	 * argument.
	 */
	private String orifileName = "";

	public VcReceiverThread(Socket socket)

	{
		this.socket = socket;
	}

	/********************************************************
	 * Thread Start
	 ********************************************************/
	@Override
	public void run() { 
		logger.info("VcReceiverThread....start..");
		try {
			//vc파일 수신 (1:true 0:false)		 
			int result = receiverFile();			

			logger.info("result : "+result);

			// A failed receive ends the thread without reading configuration or writing to the
			// database.
			if (result == 1) {

				//Configuration 정보 획득
				loadConfig();

				//VC 업데이트 수행
				vcupdate(sgaFlag);

			} else {
				logger.error("file result not 1");
			}
		} catch (Exception e) {
			logger.error(CommonUtility.getPrintStacTraceString(e));
		}

		logger.info("VcReceiverThread....end..");
	}
	/************************************
	 * 파일을 수신한다
	 * @throws Exception
	 * @return rxResultStatus
	 ************************************/
	private int receiverFile() throws Exception {
		// Stays 0 unless every announced byte arrives; each catch below also resets it to 0.
		int rxResultStatus = 0;	//결과값

		try (DataInputStream dis = new DataInputStream (socket.getInputStream())) {
			if( socket != null ){

				//SGA/CLAMAV
				sgaFlag = dis.readUTF();
				// Expected order is a UTF flag, then three UTF strings (path, size as text,
				// download name), then the raw bytes, all read through dis; the reply is one int.
				logger.info("receive vc code == {}",sgaFlag);

				logger.info("VcUpdate start..");
				boolean isReceiveSuccess = false;

				// Built from the patch directory env value plus only the base name of the sent
				// path. The env value is joined directly, so it must end with a separator: flag
				// "2", CLAMAV_PATCT_PATH "/p/" and sent "x/a.zip" give "/p/a.zip".
				String filePath = "";
				try(BufferedInputStream bis = new BufferedInputStream (socket.getInputStream());
						DataOutputStream dos = new DataOutputStream (socket.getOutputStream());){

					if( socket != null ){

						//1. File path (경로의 파일명만 받아 해당 패치 폴더에 둔다)
						filePath = System.getenv().get(sgaFlag.equals("2") ? "CLAMAV_PATCT_PATH" : "SGA_PATCH_PATH") + new File(dis.readUTF()).getName();

						//2. File size
						String fileLength = dis.readUTF(); 

						//3. File Name(download용)
						orifileName = new File(dis.readUTF()).getName();

						//1. 파일객체를 생성한다.
						File f = new File(filePath);

						//2. 파일저장디렉토리및 하위디렉토리를 생성한다.

						DirectoryUtility.mkdirs(f.getParent());

						int bufferSize = 1488;
						int readLen = 0;
						byte[] b = new byte[bufferSize];
						// Counts down by each read's actual length, since a read may return fewer
						// bytes than asked.
						Double fileLen = Double.valueOf(fileLength);  
						int lastLen = 0;
						long totchk = 0;

						//3. 파일쓰기기능 생성 
						try (FileOutputStream fos = new FileOutputStream(filePath, false);
								BufferedOutputStream bos = new BufferedOutputStream(fos)) {		

							// Example: for size "3000", the reads are up to 1488, then up to 1488
							// again (1512 left is still larger), then exactly the last 24, which
							// ends at 0 with totchk 3000.
							while( fileLen > 0 ) {
								if( fileLen > bufferSize ) {
									readLen = dis.read(b, 0, bufferSize); 
								} else {
									//마지막번째 남은 file size
									lastLen = fileLen.intValue();
									// Capping the last read at the remaining size keeps any bytes
									// after the file unread.
									readLen = dis.read(b, 0, lastLen);
								}	 
								// If the stream ends early, totchk stays short and the status
								// becomes 0 below.
								if( readLen < 0 ) {
									break;	//송신측 종료: 크기 검사에서 0을 회신
								}
								bos.write(b, 0, readLen);
								bos.flush();
								fileLen = fileLen - readLen;
								totchk += readLen;
							}  
						} 

						// A size such as "12.5" passes Double.valueOf but throws here, which leads
						// to the catch below with status 0 and no reply.
						long orifileLength = Long.parseLong(fileLength);

						boolean isLengthValid = true;
						try {
							if(totchk == orifileLength) {
								logger.info("file receiver success");
							}else{
								isLengthValid = false;
							}
						} catch (Exception e) {
							isLengthValid = false;
							logger.error(CommonUtility.getPrintStacTraceString(e));
						}
						
						 
						//파일 수신 결과가 정상적일 때 cmd
						if (isLengthValid) {
							rxResultStatus = 1;
							// Only a complete file's path reaches the update step.
							orifilePath = filePath;
						}else{
							rxResultStatus = 0;
						}

						if(rxResultStatus == 1){
							isReceiveSuccess = true;
						}

						logger.info("file receiver success rxResultStatus : "+rxResultStatus);

						// The sender gets 1 or 0 as a four-byte int; any exception above skips
						// this reply.
						dos.writeInt(rxResultStatus);
						dos.flush();
					}
				}catch(EOFException ee){
					logger.error(CommonUtility.getPrintStacTraceString(ee));
					rxResultStatus = 0;
				}catch(Exception e){
					logger.error(CommonUtility.getPrintStacTraceString(e));
					rxResultStatus = 0;
				}
			}
		}catch(Exception e){
			logger.error(CommonUtility.getPrintStacTraceString(e));
			rxResultStatus = 0;
		}

		return rxResultStatus;

	}
	/************************************
	 * SGA를 업데이트 한다.
	 ************************************/
	private void sgaVcUpdateStart() {

		logger.info("sgaVcUpdateStart ");
		String demonStartFile = System.getenv().get("DEMON_START_FILE");
		// With flag "1" the file was saved in this same directory, so the move only renames it to
		// orifileName.
		String sgaUnzipFilePath = System.getenv().get("SGA_PATCH_PATH");

		BufferedReader br = null;
		String result = "";

		logger.info("demonStartFile ={}, sgaUnzipFilePath ={}, orifilePath ={}, orifileName ={}",demonStartFile,sgaUnzipFilePath,orifilePath,orifileName);
		// Any exception stops the remaining steps, so a failed move or script start stores no
		// record.
		try {

			//1. 수신 파일을 이동한다
			moveFile(orifilePath, sgaUnzipFilePath + orifileName);

			//2. script실행
			br = startScript(demonStartFile, "1", orifileName);

			String s1="" ;  
			// Reading to end of stream waits until the script closes its output. Only the last
			// line is kept as the update status.
			while ((s1  = br.readLine()) != null )  {
				result = s1;
			}   
			br.close();
			logger.info("vcupdate result :"+result);

			//3. sga버전 획득
			String version = getSgaVersion();		

			logger.info("version :"+version);

			//4. 업데이트 결과 데이터 생성
			VCUpdateData vcdata = setUpdateValue(version, 1, result);

			logger.info("vcdata.getVcupdate_status() :"+vcdata.getVcupdate_status());

			//5. 업데이트 결과값 저장
			vaccineDao.insertVcInfo(vcdata);

			logger.info("sga version : {} ",version);

		} catch (Exception e) {
			logger.error(CommonUtility.getPrintStacTraceString(e)); 
		} 
	}

	/************************************
	 * ClamAV를 업데이트 한다.
	 ************************************/
	private void clamavVcUpdateStart() {

		logger.info("clamavVcUpdateStart ");
		String demonStartFile = System.getenv().get("DEMON_START_FILE");
		String clamAVUnzipFilePath = System.getenv().get("CLAMAV_PATCT_PATH"); 

		BufferedReader br = null;
		String result = "";

		logger.info("demonStartFile ={}, clamAVUnzipFilePath ={}, orifilePath ={}, orifileName ={} ",demonStartFile,clamAVUnzipFilePath,orifilePath,orifileName);

		try {

			//1. 수신 파일을 이동한다
			moveFile(orifilePath, clamAVUnzipFilePath + orifileName);

			//2.script 실행
			br = startScript(demonStartFile, "2", orifileName);

			String s1="" ;  
			// As in the SGA path, the last output line becomes the status.
			while ((s1  = br.readLine()) != null )  {
				result = s1;
			}   
			br.close();
			logger.info("vcupdate result :"+result);

			//3. clamAV 버전 획득
			String version = getClamavVersion();	

			//4. 업데이트 결과 데이터 생성
			VCUpdateData vcdata = setUpdateValue(version, 2, result);

			//5. 업데이트 결과값 저장
			vaccineDao.insertVcInfo(vcdata);

			logger.info("clamAV update success version : {} ",version);

		} catch (Exception e) {
			logger.error(CommonUtility.getPrintStacTraceString(e)); 
		} 
	}

	/************************************
	 * 수신 파일을 대상 경로로 이동한다.
	 * @param source
	 * @param target
	 ************************************/
	private static void moveFile(String source, String target) throws IOException {
		try {
			// REPLACE_EXISTING overwrites any file already at the target.
			Files.move(Paths.get(source), Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.error(CommonUtility.getPrintStacTraceString(e));
			throw e;	//이동하지 못하면 업데이트를 수행하지 않는다
		}
	}

	/************************************
	 * 업데이트 script를 실행한다. 파일명은 별도 인자로 전달한다.
	 * @param script
	 * @param mode
	 * @param fileName
	 * @return
	 ************************************/
	private static BufferedReader startScript(String script, String mode, String fileName) {
		String[] cmd;
		// Case-insensitive search for "win" anywhere in os.name selects the direct argument form.
		if (System.getProperty("os.name").matches("(?i).*win.*")) {
			cmd = new String[] { script, "start", mode, fileName };
		} else {
			// The file name goes in as a separate argument that the shell sees as $1 ("sh" fills
			// $0). The quoted "$1" keeps spaces or shell characters in the name from being
			// interpreted, so "a b.zip" arrives as one argument.
			cmd = new String[] { "/bin/sh", "-c", script + " start " + mode + " \"$1\"", "sh", fileName };
		}
		try {
			Process oProcess = new ProcessBuilder(cmd).start();
			// Only standard output is returned; null comes back if the process cannot start.
			return new BufferedReader(new InputStreamReader(oProcess.getInputStream()));
		} catch (Exception e) {
			logger.error(CommonUtility.getPrintStacTraceString(e));
		}
		return null;
	}

	/************************************
	 * SGA / ClamAV를 구분하여 업데이트 한다.
	 * @param sgaFlag
	 ************************************/

	private void vcupdate(String sgaFlag) {

		// There is no default branch, so flags other than "1" and "2" update and store nothing.
		switch(sgaFlag) {

		//SGA
		case "1":
			sgaVcUpdateStart();
			break;
			//ClamAV
		case "2":
			clamavVcUpdateStart();
			break;	
		}
	}
	/************************************
	 * SGA VC 버전 획득
	 * @return
	 ************************************/
	private String getSgaVersion() {

		String fileName = System.getenv().get("SGA_VERSION_PATH");  

		BufferedReader bReader = null;

		String line;
		String version_line = "";

		try {
			bReader = new BufferedReader(new FileReader(fileName));

			// The last line containing "Version" wins.
			while ( (line = bReader.readLine()) != null) {

				if(line.indexOf("Version") != -1) {
					version_line = line;
				}
			} 		
			bReader.close();

		} catch (FileNotFoundException e) {

			logger.info(e.getMessage());
		} catch (IOException e) {

			logger.info(e.getMessage());
		} 

		// Returns the text after the first space, so "Version 3.1" gives "3.1". With no matching
		// line or an unreadable file, indexOf gives -1 and the result is "".
		return version_line.substring( version_line.indexOf(" ")+1);
	}

	/************************************
	 * ClamAv VC 버전 획득
	 * @return
	 ************************************/
	private String getClamavVersion() {

		String version = DaemonManager.excuteCommandString("freshclam -V");         
		// Takes the text from after the first space up to the last slash, so "X 1.0/5/end" gives
		// "1.0/5". Output with no slash makes substring throw, and the caller's catch then stores
		// nothing.
		return version.substring( version.indexOf(" ")+1,version.lastIndexOf("/") );
	}

	/************************************
	 * VcUpdate Data set Model
	 * @param version
	 * @param category
	 * @param result
	 * @return
	 ************************************/
	private VCUpdateData setUpdateValue(String version, int category, String result){

		VCUpdateData vcdata = new VCUpdateData();
		// Depends on cacheMap, which loadConfig fills.
		vcdata.setServer_ip(getServerIp());
		vcdata.setVc_version(version);			
		vcdata.setVc_category(category);
		// A null status becomes "N"; an empty one, from a script that printed nothing, is stored
		// unchanged.
		vcdata.setVcupdate_status((result==null)?"N":result);
		return vcdata;
	}
	/**********************************************
	 * 이중화 Server Number 획득
	 * @return
	 **********************************************/
	private String getDuplicationServer(){

		String fileName = System.getenv().get("SYNC_PROPERTIES");

		BufferedReader bReader = null;

		String line;
		String duplication_server = "";

		try {
			bReader = new BufferedReader(new FileReader( fileName));

			while ( (line = bReader.readLine()) != null) {

				if(line.indexOf("DUPLICATION_SERVER") != -1) {
					duplication_server = line;
				}
			}
			bReader.close();

		} catch (FileNotFoundException e) {

			logger.info(e.getMessage());
		} catch (IOException e) {

			logger.info(e.getMessage());
		} 

		// Text after the first "=" of the last matching line, so "DUPLICATION_SERVER=2" gives "2".
		// With no such line the result is "", which getServerIp treats as the master case.
		return duplication_server.substring( duplication_server.indexOf("=")+1);
	}

	/*********************************
	 * Cache 정보를 획득 
	 *********************************/
	private void loadConfig() throws SQLException {

		// An empty Cache is the query parameter. If a name repeats, the last row's value stays in
		// the map.
		List<Cache> cacheList = vaccineDao.selectCacheList(new Cache());
		cacheMap = new HashMap<String,String>();
		for (Cache cache : cacheList) {
			cacheMap.put(cache.getName(),cache.getValue());
		}
	}
	/*********************************
	 * Server Ip를 획득한다
	 * @return
	 *********************************/
	private String getServerIp(){

		String innerNetworkIp;
		String outerNetworkIp;
		String innerInterfaceName;
		String outerInterfaceName;

		//Master / Slave에 따라 분리
		String server_info = getDuplicationServer();
		// "2" selects the slave keys; any other value, including "", selects the master keys.
		String serverInnerInterFace = server_info.equals("2") ?"slaveInnerInterface"  :"innerInterface"; 
		String serverInnerNetworkIp = server_info.equals("2") ?"slaveInnerNetworkIp"  :"innerNetworkIp"; 
		String serverOuterInterFace = server_info.equals("2") ?"slaveOuterInterface"  :"outerInterface";
		String serverOuterNetworkIp = server_info.equals("2") ?"slaveOuterNetworkIp"  :"outerNetworkIp"; 

		innerNetworkIp = cacheMap.get(serverInnerNetworkIp);
		outerNetworkIp = cacheMap.get(serverOuterNetworkIp);
		innerInterfaceName = cacheMap.get(serverInnerInterFace);
		outerInterfaceName = cacheMap.get(serverOuterInterFace);



		String innerServerIp = CommonUtility.getServerIp(innerInterfaceName); //내부 Ip
		String outerServerIp = CommonUtility.getServerIp(outerInterfaceName); //외부 Ip

		// The inner address is returned when it matches its configured IP, otherwise the outer one
		// if that matches. When neither matches, the inner address is returned anyway.
		if (innerServerIp.equals(innerNetworkIp)) 
		{
			return innerServerIp;
		} 
		else if (outerServerIp.equals(outerNetworkIp)) 
		{
			return outerServerIp;
		} 
		else 
		{
			return innerServerIp;
		}
	}

	/*********************************
	 * 프로세스를 실행한다
	 * @param agProcessExecute
	 * @return
	 *********************************/
	public static BufferedReader ProcessStartExecute(String agProcessExecute) {
		String OSInfo = System.getProperty("os.name");
		String strShell = "";
		String strOption = "";
		BufferedReader stdOut = null;

		// OS 정보 구하기(Linux, Windows)
		if (OSInfo.matches("(?i).*win.*")) { 
			OSInfo = "WIN";

			strShell = "cmd.exe";
			strOption = "/C";
		} else {
			OSInfo = "OTHER";

			strShell = "/bin/sh";
			strOption = "-c";
		}

		// The whole string is handed to the shell, so shell quoting and operators apply.
		String[] cmd = { strShell, strOption, agProcessExecute };

		try {
			Process oProcess = new ProcessBuilder(cmd).start();
			stdOut = new BufferedReader(new InputStreamReader(oProcess.getInputStream()));

		} catch (IOException e) {
			logger.error(CommonUtility.getPrintStacTraceString(e)); 
		}catch (Exception e) {
			logger.error(CommonUtility.getPrintStacTraceString(e)); 
		}

		return stdOut;
	}
}
