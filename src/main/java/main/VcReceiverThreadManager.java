/*
 * Runs a listener daemon that main starts only with the single argument "go". startup accepts
 * connections on SERVER_PORT and hands each socket to a new daemon VcReceiverThread. The loop
 * continues only while receiver.pid under PID_PATH exists. Because that check happens before each
 * blocking accept, deleting the file stops the loop only after one more connection is accepted and
 * handled. shutdown deletes the pid file and interrupts the latest receiver; it runs after startup
 * returns, and from a JVM shutdown hook unless the loop already saw the file missing.
 */
package main;

import common.CommonUtility;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcReceiverThreadManager implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(VcReceiverThreadManager.class);

	private File pidFile;  

	/**
	 * Read during construction; a missing or non-numeric SERVER_PORT makes construction throw, and
	 * main only logs it.
	 */
	private int servicePort = Integer.parseInt(System.getenv().get("SERVER_PORT")); //Protocol Port

	private boolean isShutdownRequested = false;

	/**
	 * Static and replaced for each connection, so only the most recent receiver can be
	 * interrupted.
	 */
	private static Thread threadVcReceiver;

	/**
	 * 데몬을 셋팅한다.
	 */
	private VcReceiverThreadManager() {
		String PID_NAME = "receiver.pid";
		String processKeyPath=  System.getenv().get("PID_PATH");

		pidFile = new File(processKeyPath, PID_NAME );  

		//Daemon Process 관리
		addDaemonShutdownHook();
	}

	/**
	 * Daemon 종료시 shutdown를 실행한다
	 */
	private void addDaemonShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() { 
			public void run() { 
				if(!isShutdownRequested) {
					shutdown();
				}  
			}
		});	  
	}

	@Override
	public void run()  {
		logger.info("run....");
		startup();
		shutdown();

	}
	private void startup() {

		ServerSocket serverSocket = null;

		logger.info("## VcReceiverThreadManager demon start....");
		try { 

			// 서버의 listen port를 정의한다.
			serverSocket = new ServerSocket(servicePort);

			while (!isShutdownRequested) {

				//*************************************************************************				 
				//  Daemon 프로세스의 이름을 기반으로 생성한 PID파일로 다음과 같이 처리된다.
				// 1) 해당 PID파일이 존재하지 않을 경우 : daemon 프로그램을 종료한다.
				// 2) 해당 PID파일이 존재할 경우 : daemon 프로그램이 계속 수행된다
				// 관리자가 인위적으로 pid파일을 제거하면 데몬은 종료되도록 한다.
				//*************************************************************************	

				isShutdownRequested = !isExistPidFile();

				logger.info("isShutdownRequested() : "+isShutdownRequested);
				logger.info("isExistPidFile() : "+isExistPidFile());

				if (isShutdownRequested) {
					break;
				}

				// 서버 소켓생성 및 클라이언트 연결 blocking(대기상태)	

				logger.info("Server Socket accept.... Port : [{}]",servicePort);

				Socket socket = serverSocket.accept();					

				VcReceiverThread vcReceiverThread = new VcReceiverThread(socket);
				threadVcReceiver = new Thread( vcReceiverThread );
				// Daemon receivers do not keep the JVM alive by themselves.
				threadVcReceiver.setDaemon(true);
				threadVcReceiver.start(); 
			}
		} catch ( Exception e) { 
			logger.error(CommonUtility.getPrintStacTraceString(e));
		}finally{
			logger.info("Server Socket close.... Port : [{}]",servicePort);
			closeSocket(serverSocket);
		}
	}
	 
	/*********************************************************
	 * VcReceiverThreadManager start (Main Class)
	 * @param args
	 *********************************************************/
	@SuppressWarnings("static-access")
	public static void main(String[] args) {
		 
		 
		try {
			logger.info("VcReceiverThreadManager start..");

			 

			// Any other argument list exits with status 1 before a socket is opened.
			if ( args.length == 1 && args[0].equals("go") ) {
				VcReceiverThreadManager vcReceiverThreadManager = new VcReceiverThreadManager();
				Thread thread = new Thread( vcReceiverThreadManager );
				thread.start(); 
			} else {
				if ( logger.isErrorEnabled() ) { 
					logger.error("VcReceiverThread failed (argument error)");
				}
				logger.error("VcReceiverThread stop");
				System.exit(1);
			}
		} catch (Exception e) {
			if ( logger.isErrorEnabled() ) { 
				logger.error("VcReceiverThread failed"); 
			}
		}
	}

	public File getPidFile() {
		return pidFile;
	}

	/**
	 * Pid 파일 생존유무를 확인한다.
	 * @return pid file 
	 */
	private boolean isExistPidFile() {
		return pidFile.exists();
	}

	private void shutdown() {
		if ( logger.isInfoEnabled() ) {
			logger.info("## daemon stop....");
		}
		if ( isExistPidFile() ) {
			// Deleting the file first also stops a loop that is still running, once its next
			// accept returns.
			pidFile.delete();
		}
		if ( threadVcReceiver != null && threadVcReceiver.isAlive() ) {
			threadVcReceiver.interrupt();
			if ( logger.isInfoEnabled() ) {
				logger.info("## threadVcReceiver interrupted....");
			}
		}
	}
	/*****************************
	 *  Socket를 닫는다.
	 * @param socket
	 *****************************/
	public void closeSocket(Object... socket) {
		// Nulls are skipped and each failed close is only logged, so the remaining items still get
		// closed.
		for (Object s : socket) {
			if (s != null) {
				try {
					if (s instanceof Socket) {
						((Socket) s).close();
					}
					if (s instanceof ServerSocket) {
						((ServerSocket) s).close();
					}
				} catch (IOException e) {
					logger.error(CommonUtility.getPrintStacTraceString(e));
				}
			}
		}
	}
}
