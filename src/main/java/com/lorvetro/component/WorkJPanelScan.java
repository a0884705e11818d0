/*
 * A Swing panel for one scan station that polls a Siemens S7-1500 PLC and supplies it with a
 * product code. The constructor picks the station name and data block from the position and picks
 * the PLC connection and scanner variant from the line side. It then builds an absolute-layout UI,
 * starts the polling timer, resets state and adds a signal monitor button. Every 1.5 s while
 * logged in, the timer reads the request bits, the car number and the floor. When scanning is
 * requested it gets a code, either from MES by car and floor or from a scanner, shows it and sets
 * the scan-finished bit. The transferToDevice field links the timer to readQrcode, and MesClient's
 * static preSn20/preSn30 fields receive each code read.
 */
package com.lorvetro.component;

import com.alibaba.fastjson2.JSONObject;
import com.github.xingshuangs.iot.protocol.s7.enums.EPlcType;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLC;
import com.lorvetro.ui.DataUtil;
import com.lorvetro.ui.MesClient;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工位动态组件
 */
public class WorkJPanelScan extends JPanel {
	public static final Logger log = LoggerFactory.getLogger(WorkJPanelScan.class);
	/**
	 * Defaults only; the constructor overwrites both, and oprno+pos forms the station key used in
	 * logs, QR codes and MES calls, e.g. "OP020A".
	 */
	public String oprno="OP020";
	public String pos="A";

	public String lastSn="";
	public String lineSn = "XT";

	public JLabel feedinglabel;
	public JLabel feedingmeslabel;
	public JLabel runlabel;
	public JLabel blankinglabel;
	public JLabel blankingmeslabel;
	public JLabel feedingtodevicelabel;
	public JLabel feedingtotransferlabel;
	public JLabel transfertodevicelabel;

	public JButton scanBtn;
	public JTextField productSn;
	public JTextField productSnFeeding;

	public JButton status_menu;
	public JButton resetBtn;
	public JButton resetFeedingBtn;
	public ImageIcon imageGreen;
	public ImageIcon imageGray;

	/**
	 * Both addresses come from MesClient.config with a fallback; the constructor picks one by
	 * MesClient.mes_line_pos.
	 */
	public String plcIp1 = MesClient.config.getProperty("plc.ip1", "192.168.90.81");
	public String plcIp2 = MesClient.config.getProperty("plc.ip2", "192.168.90.82");
	// 创建对象
	public S7PLC s7PLC = null;
	public Integer workWidth=470;
	public Integer workHeight=300;
	/**
	 * PLC addresses are built as plcDb + ".byte.bit", e.g. "DB7003.0.1" for the scan-finished bit.
	 */
	public String plcDb ="DB7013";
	
	public Integer tjFeedingFlag=0;//0正在检测上料码 1上料完成待机台请求  2机台请求上料中 3上料完成 4
	public Integer tjFlag=0;//0 中转车自动送码 机台请求下料中 和手动送码请求下料中 机台请求下料完成
	public Integer tjStatus=0;//0正在检测上料码，显示上料车上料码 1中转车待机台请求  2机台请求上料
	
	//中转车送料状态
	public Boolean toDevice=false; 
	public Boolean toTransfer=false; 
	/**
	 * Refreshed each timer cycle from bit 0.2; readQrcode branches on it to choose MES lookup or a
	 * scanner.
	 */
	public Boolean transferToDevice=false; 
		
   	public Boolean plcHeart=false;
   	
    /**
     * With 1, every PLC helper returns a fixed value without touching the PLC.
     */
    public Integer isLocal = 0;//1 本地调试 0 现场运行
    /**
     * Chosen by the constructor from the line side; readQrcode uses it to pick which MesClient
     * scan method to call.
     */
    public Integer isScan = 1;//1相机是插口2 相机是USB
    
    public int transferSn=0;
    public int transferFloor=0;
   	
    public JButton signalBtn;
    public PlcSignalMonitor signalMonitor;

    /**
     * The timer runs on its own thread, and startOprnoTimer replaces any earlier one.
     */
    public Timer oprnoTimer;


	/**
	 * 初始化创建
	 * @param position
	 */
	public WorkJPanelScan(String position) {
		//初始化布局
		this.setLayout(null);
		this.setBackground(Color.white);
		//操作标识
		pos=position;
		//工位名称
		if(position.equals("A")) {
			oprno ="OP020";
			plcDb ="DB7003";
		}else {
			oprno ="OP030";
			plcDb ="DB7013";
		}
		// The east side uses the second PLC address and scanner variant 2; any other value uses
		// the first address and variant 1.
		if(MesClient.mes_line_pos.equals("east")) {
			s7PLC = new S7PLC(EPlcType.S1500, plcIp2);
			isScan =2;
		}else {
			s7PLC = new S7PLC(EPlcType.S1500, plcIp1);
			isScan =1;
		}
		// 设置连接超时时间，单位毫秒
		s7PLC.setConnectTimeout(800);
		//  设置读取消息的超时时间，单位毫秒
		s7PLC.setReceiveTimeout(800);

		//工位名称
		JLabel oprnoLabel = new JLabel( oprno);
		oprnoLabel.setHorizontalAlignment(SwingConstants.CENTER);
		oprnoLabel.setForeground(Color.BLACK);
		oprnoLabel.setFont(new Font("微软雅黑", Font.PLAIN, 20));
		// Widths derive from workWidth 470: 470/5 = 94 px for the name, and the status button
		// starts at x 94 and is 470*4/5 = 376 px wide.
		oprnoLabel.setBounds(0, 0, workWidth/5, 40);
		this.add(oprnoLabel);
		//菜单状态	
		status_menu = new JButton("等待请求扫码");
		status_menu.setBounds(workWidth/5, 0,workWidth*4/5, 40);
		status_menu.setForeground(Color.GREEN);
		status_menu.setForeground(Color.GREEN);
		status_menu.setFont(new Font("微软雅黑", Font.PLAIN, 16));
		status_menu.setBackground(Color.BLACK);
		this.add(status_menu);


		JLabel oprnoLabelFeeding = new JLabel("扫码");
		oprnoLabelFeeding.setHorizontalAlignment(SwingConstants.CENTER);
		oprnoLabelFeeding.setForeground(Color.BLACK);
		oprnoLabelFeeding.setFont(new Font("微软雅黑", Font.PLAIN, 20));
		oprnoLabelFeeding.setBounds(0, 50, workWidth/5, 40);
		this.add(oprnoLabelFeeding);

		//上料车码
		productSnFeeding = new JTextField ("");
		productSnFeeding.setHorizontalAlignment(SwingConstants.CENTER);
		productSnFeeding.setForeground(Color.BLACK);
		productSnFeeding.setFont(new Font("微软雅黑", Font.PLAIN, 16));
		productSnFeeding.setEditable(false);
		productSnFeeding.setBounds(workWidth/5, 50,workWidth*3/5, 40);
		// A click creates a QR code of the shown code tagged with the station key, but only when
		// the field is not blank.
		productSnFeeding.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				String sn = productSnFeeding.getText().trim();
				if(!sn.isEmpty()) {
					MesClient.createQRCode(productSnFeeding.getText(),oprno+pos);
				}
			}

		});
		this.add(  productSnFeeding );
		//刷新
		resetFeedingBtn = new JButton("刷新");
		// After confirmation, resetScanA clears the UI and also writes the scan-finished bit
		// false.
		resetFeedingBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int choose =JOptionPane.showConfirmDialog(null,"确定刷新上料工件吗？","操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if(choose == JOptionPane.YES_OPTION) {
					resetScanA();
				}

			}
		});
		resetFeedingBtn.setFont(new Font("微软雅黑", Font.PLAIN, 22));
		// x = 376 + 10 = 386, width = 94 - 10 = 84, so the button fills the last fifth of the row.
		resetFeedingBtn.setBounds(workWidth*4/5+10, 50, workWidth/5-10, 40);
		this.add(resetFeedingBtn);

		//系统图标
		imageGreen =  new ImageIcon(MesClient.class.getResource("/bg/green_dot.png"));
		// Icons are scaled to 20x20; green shows a true signal and gray a false one.
		imageGreen.setImage( imageGreen.getImage().getScaledInstance( 20 , 20 ,  Image.SCALE_SMOOTH));
		imageGray =  new ImageIcon(MesClient.class.getResource("/bg/grey_dot.png"));
		imageGray.setImage( imageGray.getImage().getScaledInstance( 20 , 20 ,  Image.SCALE_SMOOTH));

		//状态第一行
		
		feedinglabel = new JLabel("请求扫码");
		feedinglabel.setHorizontalAlignment(SwingConstants.LEFT);
		feedinglabel.setIcon(imageGreen);
		feedinglabel.setForeground(Color.BLACK);
		feedinglabel.setBounds(0, 150, workWidth/3, 30);
		this.add(feedinglabel);
		
		feedingmeslabel = new JLabel("MES扫码反馈");
		feedingmeslabel.setHorizontalAlignment(SwingConstants.LEFT);
		feedingmeslabel.setIcon(imageGreen);
		feedingmeslabel.setForeground(Color.BLACK);
		feedingmeslabel.setBounds(workWidth/3, 150, workWidth/3, 30);
		
		// Manual override: reads bit 0.1 now, asks to confirm the opposite value, then writes the
		// inverse.
		feedingmeslabel.addMouseListener(new java.awt.event.MouseAdapter() {
		    @Override
		    public void mouseClicked(java.awt.event.MouseEvent evt) {
		        // 手动切换MES扫码反馈信号
		       boolean ret = readScanFinish();
		       int choose =JOptionPane.showConfirmDialog(null,"确定修改MES扫码反馈结果为"+(ret?"false":"true")+"吗？","操作确认", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				
				if(choose == JOptionPane.YES_OPTION)
				writeScanFinish(!ret);
		    }
		});
		this.add(feedingmeslabel);

		
		transfertodevicelabel = new JLabel("中转车上料到设备");
		transfertodevicelabel.setHorizontalAlignment(SwingConstants.LEFT);
		transfertodevicelabel.setIcon(imageGreen);
		transfertodevicelabel.setForeground(Color.BLACK);
		transfertodevicelabel.setBounds(workWidth*2/3, 150, workWidth/3, 30);
		this.add(transfertodevicelabel);
		

		//状态第二行
		blankinglabel = new JLabel("中转车号");
		blankinglabel.setHorizontalAlignment(SwingConstants.LEFT);
		blankinglabel.setIcon(imageGreen);
		blankinglabel.setForeground(Color.BLACK);
		blankinglabel.setBounds(0, 190, workWidth/3, 30);
		this.add(blankinglabel);
		
		 
		
		blankingmeslabel = new JLabel("放置层数");
		blankingmeslabel.setHorizontalAlignment(SwingConstants.LEFT);
		blankingmeslabel.setIcon(imageGreen);
		blankingmeslabel.setForeground(Color.BLACK);
		blankingmeslabel.setBounds(workWidth/3, 190, workWidth/3, 30);
		this.add(blankingmeslabel);
		
	
		
		// The timer's first run comes 100 ms later, after resetScanA has cleared the finish bit.
		startOprnoTimer();

		resetScanA();
		// The monitor receives the same S7PLC instance, DB prefix and station key as this panel.
		signalMonitor = new PlcSignalMonitor(s7PLC,plcDb,oprno+pos,  MesClient.mesClientFrame);
		// Create the button
		signalBtn = signalMonitor.createSignalButton();
		// workWidth*2/3 is 313 (integer division), so the button sits at x 376.
		signalBtn.setBounds(workWidth*2/3+63, 230, 90, 26);
		this.add(signalBtn);
	}

  
 

	/**
	 * 设置菜单状态
	 * @param msg
	 * @param error
	 */
	public void setMenuStatus(String msg, int error) {
		// 0 shows green text; any other value shows red.
		if (error == 0) {
			status_menu.setForeground(Color.GREEN);
		} else {
			status_menu.setForeground(Color.RED);
		}
		status_menu.setText(msg);
	}

	public void startOprnoTimer() {
		// Cancelling first keeps two timers from polling the same PLC at once.
		if (oprnoTimer != null) {
			oprnoTimer.cancel();
		}
		oprnoTimer = new Timer();
		oprnoTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// Nothing is read until MesClient.isLogin equals 1.
					if (MesClient.isLogin==1) {

						Boolean retFeeding = readScanFeeding();
						feedinglabel.setIcon(retFeeding ? imageGreen : imageGray);
						// This must run before barCode2 in the same cycle, because readQrcode
						// reads this field to decide where the code comes from.
						transferToDevice = readFeedingTransferToDevice();
						transfertodevicelabel.setIcon(transferToDevice ? imageGreen : imageGray);
						Boolean retFeedingAllow = readScanFinish();
						feedingmeslabel.setIcon(retFeedingAllow ? imageGreen : imageGray);

						// Car number and floor are read every cycle, so the labels follow the car
						// that is there now.
						transferSn = readTransferNo();
						transferFloor = readTransferFloor();
						// Values of zero or below count as "no car/floor": the label turns gray
						// and drops the number; floor 3 shows "放置层数[3]".
						if (transferFloor > 0) {
							blankingmeslabel.setIcon(imageGreen);
							blankingmeslabel.setText("放置层数[" + transferFloor + "]");
						} else {
							blankingmeslabel.setIcon(imageGray);
							blankingmeslabel.setText("放置层数");
						}
						if (transferSn > 0) {
							blankinglabel.setIcon(imageGreen);
							blankinglabel.setText("中转车号[" + transferSn + "]");
						} else {
							blankinglabel.setIcon(imageGray);
							blankinglabel.setText("中转车号");
						}
						// While the request bit 0.0 is true a code is fetched each cycle; once it
						// drops, 0.1 is written false so the finish bit follows the request.
						Boolean retScanFeeding = readScanFeeding();
						if (retScanFeeding) {
							barCode2();
						} else {
							writeScanFinish(false);
						}

					}

				} catch (Exception e) {
					// Catching here keeps the Timer alive, since an exception escaping a TimerTask
					// cancels the whole java.util.Timer.
					log.error(e.getMessage());
				}
			}
		}, 100, 1500);
	}

    /**
     * Gets a code via readQrcode, stores it trimmed in preSn20 or preSn30 by position, and accepts
     * it only at exactly 19 characters. An empty result fails with length 0 and shows red "扫码结果为空"
     * without setting 0.1; a 19-character code is displayed and bit 0.1 set true.
     */
    public void barCode2() {

		String sn =readQrcode();	
		if(pos.equals("A")) {
		  MesClient.preSn20=sn.trim();
		  log.info("preSn20"+MesClient.preSn20);
		}else {
		  MesClient.preSn30=sn.trim();
		  log.info("preSn30"+MesClient.preSn30);
		}

		//新工件码
		if(sn.length() != 19) {	//没扫码
			setMenuStatus("扫码结果为空",-1);
	    }else {
			setMenuStatus("扫码成功",0);
			productSnFeeding.setText(sn);
			writeScanFinish(true);
		}

	}
	 
	 
	 

	/**
	 * 刷新上料
	 */
	public  void resetFeeding() {
        // Unlike resetScanA, this clears the UI only and writes nothing to the PLC.
        productSnFeeding.setText("");
        tjFeedingFlag=0;
        setMenuStatus("等待请求扫码",0);
        resetFeedingBtn.setEnabled(true);
	}


	/**
	 * 刷新
	 */
	public void resetScanA() {
        tjFeedingFlag=0;
        tjFlag=0;
        tjStatus=0;
        productSnFeeding.setText("");
        setMenuStatus("等待请求扫码",0);
		// Clearing 0.1 tells the PLC no scan result is pending; local mode skips the write.
		if(isLocal==0) writeScanFinish(false);
	}



  
    
	/**=============================================PLC读写操作函数===================================================*/
	/**
	 * 再上料需要扫码
	 * @return
	 */
	public boolean readScanFeeding() {
		 
		// Local mode pretends a scan is always requested.
		if(isLocal == 1)  return true;
		return readBoolean(plcDb+".0.0");
	}
	/**
	 * 扫码完成
	 * @return
	 */
	public boolean readScanFinish() {
		 
		if(isLocal == 1)  return false;
		return readBoolean(plcDb+".0.1");
	}
	/**
	 * 写入扫码完成
	 * @return
	 */
	public boolean writeScanFinish(boolean bt) {
		  
		// Returns false in local mode, otherwise whether writeBoolean succeeded.
		if(isLocal == 1)  return false;
		return writeBoolean(plcDb+".0.1",bt);
	}
	

	/**
	 * 再上料 中转车上料到设备
	 * @return
	 */
	public boolean readFeedingTransferToDevice() {
		 
		if(isLocal == 1)  return true;
		// Local mode reports the car as always at the device, which sends readQrcode down the MES
		// branch.
		return readBoolean(plcDb+".0.2");
	}
    
    /**
	 * 读中转车号
	 * @return
	 */
    public int readTransferNo() {
    	if(isLocal == 1)  return 1;
       // Car number is a 16-bit integer at byte offset 2; local mode returns 1.
       return s7PLC.readInt16(plcDb+".2.0");
    }
    
    /**
	 * 读层数
	 * @return
	 */
    public int readTransferFloor() {
    	if(isLocal == 1)  return 1;
       // Floor is a 16-bit integer at byte offset 4; local mode returns 1.
       return s7PLC.readInt16(plcDb+".4.0");
    }
    /**
	 * 读取扫码
	 * @return
	 */
	public String readQrcode() {

		String sn="";
		// In local mode "" comes back, so barCode2 reports an empty scan.
		if(isLocal == 1)  return "";
		try {
			if(transferToDevice)
			{ 
				int transferSn=readTransferNo();
				int transferFloor=readTransferFloor();
				JSONObject retObj =DataUtil.getSn(oprno+pos,transferSn,transferFloor,MesClient.user_menu.getText());
				// A "result" of "true" (any case) yields "data"; a missing result shows a retry
				// message; "false" shows the MES "message" text. In the last two cases sn stays
				// "".
				if(retObj.get("result") !=null && retObj.get("result") .toString().equalsIgnoreCase("true")) {// 验证成功
					sn = retObj.getString("data");
				}else if(retObj.get("result") ==null) {
					//扫码枪调用失败
					setMenuStatus("请求失败，请重试",-1);
				}else if(retObj.get("result").toString().equalsIgnoreCase("false")){
					//扫码结果失败
					setMenuStatus(retObj.getString("message"),-1);
				}
				
			}else {
				if(oprno.equals("OP020")) {
					// OP020 prefers a non-empty MesClient.newSn over scanning; OP030 always scans,
					// with isScan picking scanQrcode4 or scanQrcode3.
					if(!MesClient.newSn.isEmpty()) {
						sn=MesClient.newSn;
					}else {
						if(isScan == 1) {
							sn =MesClient.scanQrcode2();
						}else {
							sn =MesClient.scanQrcode1();
						}
					}
				}
				else {
			         if(isScan == 1) {
			        	 sn =MesClient.scanQrcode4();
					}else {
						 sn =MesClient.scanQrcode3();
					}
				}
			}
			
			
		}catch(Exception e) {
			// On any exception sn keeps its last value, usually "", which barCode2 then rejects.
			e.printStackTrace();
		}
		// The code is stored by oprno here, before barCode2 stores its trimmed copy by pos.
		if(oprno.equals("OP020")) MesClient.preSn20 = sn;
		else   MesClient.preSn30 = sn;
		return sn;
	}
	
	 
	 
	/**
	 * 读取PLC布尔值
	 * @param db
	 * @return
	 */
	public boolean readBoolean(String db) {
		try {
			return s7PLC.readBoolean(db);
		} catch (Exception e) {
			log.error("<"+oprno+pos+">读取" + db + "-->失败", e);
			// A failed read counts as false, so a lost connection shows gray icons and stops
			// further scans.
			return false;
		}
	}

	/**
	 * 写入PLC布尔值
	 * @param db
	 * @return
	 */
	public boolean writeBoolean(String db,boolean permit) {
		try {
			s7PLC.writeBoolean(db, permit);
			// Returns true only when the write call completes without an exception; failures are
			// logged and give false.
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

}
