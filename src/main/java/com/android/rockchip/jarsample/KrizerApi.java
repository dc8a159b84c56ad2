package com.android.rockchip.jarsample;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Most calls here send an implicit broadcast with no target package and no receiver permission.
 * The effect depends on a receiver that listens for that exact action and extra keys. If no
 * receiver is registered, nothing happens and the caller is not told.
 */
public class KrizerApi {

	/**
	 * 重启
	 *
	 * @param context
	 */
	public static void rebootDevice(Context context) {
		Intent intent = new Intent();
		intent.setAction("ads.android.setreboot.action");
		context.sendBroadcast(intent);
	}

	/**
	 * 关机
	 *
	 * @param context
	 */
	public static void shutdownDevice(Context context) {
		Intent intent = new Intent();
		intent.setAction("ads.android.setpoweroff.action");
		context.sendBroadcast(intent);
	}

	/**
	 * 关机时间set
	 *
	 * @param context
	 * @param poweroff_hour eg: "08"
	 * @param poweroff_min  eg: "00"
	 * @param poweroff_week eg: "0,1,2,3,4,5,6" or "," etc...
	 * @param poweroff_enable
	 */
	public static void setPowerOffTime(Context context, String poweroff_hour, String poweroff_min, String poweroff_week, boolean poweroff_enable) {
		// The extra keys differ from setPowerOnTime ("offHour"/"enable" vs
		// "turnonhour"/"turnonenable"). A receiver reads them by exact name, so each set must stay
		// as written.
		Intent intent = new Intent("rk.android.turnofftime.action");
		// Hour, minute and week are sent as strings, e.g. "08", not as ints.
		intent.putExtra("offHour", poweroff_hour);
		intent.putExtra("offMin", poweroff_min);
		intent.putExtra("offWeek", poweroff_week);
		intent.putExtra("enable", poweroff_enable);
		context.sendBroadcast(intent);
	}

	/**
	 * 开机时间set
	 *
	 * @param context
	 * @param poweron_hour eg: "08"
	 * @param poweron_min  eg: "00"
	 * @param poweron_week eg: "0,1,2,3,4,5,6" or "," etc...
	 * @param poweron_enable
	 */
	public static void setPowerOnTime(Context context, String poweron_hour, String poweron_min, String poweron_week, boolean poweron_enable) {
		// Keys must match the receiver exactly; they do not follow the names used in
		// setPowerOffTime.
		Intent intent = new Intent("rk.android.turnontime.action");
		intent.putExtra("turnonhour", poweron_hour);
		intent.putExtra("turnonmin", poweron_min);
		intent.putExtra("onWeek", poweron_week);
		intent.putExtra("turnonenable", poweron_enable);
		context.sendBroadcast(intent);
	}


	/**
	 * 设置重启时间
	 *
	 * @param context
	 * @param reboot_hour
	 * @param reboot_min
	 */
	public static void setReboot(Context context, String reboot_hour, String reboot_min, boolean reboot_enable) {
		Intent intent = new Intent("rk.android.reboottime.action");
		intent.putExtra("rebootHour", reboot_hour);
		intent.putExtra("rebootMin", reboot_min);
		intent.putExtra("rebootEnable", reboot_enable);
		context.sendBroadcast(intent);
	}

	/**
	 * 黑屏
	 *
	 * @param context
	 */
	public static void sleep(Context context) {
		Intent intent = new Intent();
		intent.setAction("rk.android.realsleepmode.action");
		context.sendBroadcast(intent);
	}

	/**
	 * 唤醒并亮屏
	 *
	 * @param context
	 */
	public static void wakeup(Context context) {
		Intent intent = new Intent();
		intent.setAction("rk.android.wakeupmode.action");
		context.sendBroadcast(intent);
	}

	/**
	 * 截屏
	 *
	 * @param context
	 */
	public static void screenShot(Context context) {
		Intent intent = new Intent();
		intent.setAction("rk.android.screenshot.ACTION");
		context.sendBroadcast(intent);
	}

	/**
	 * 切换竖屏、横屏
	 *
	 * @param context
	 */
	public static void screenRotation(Context context) {
		Intent intent = new Intent();
		intent.setAction("rk.android.screenrotation.action");
		context.sendBroadcast(intent);
	}

	/**
	 * 开启、关闭自动抓取系统日志功能
	 *
	 * @param context
	 * @param auto_log_catch
	 */
	public static void autoLogCatch(Context context, boolean auto_log_catch) {
		if (auto_log_catch) {
			// true stores 1 and false stores 0 under "auto_catch_system_log" in Settings.System.
			Settings.System.putInt(context.getContentResolver(), "auto_catch_system_log", 1);
		} else {
			Settings.System.putInt(context.getContentResolver(), "auto_catch_system_log", 0);
		}
	}

	/**
	 * 清除系统垃圾文件自动擦除功能
	 *
	 * @param context
	 * @param clean_system_auto
	 */
	public static void cleanSystemAuto(Context context, boolean clean_system_auto) {
		if (clean_system_auto) {
			// true stores 1 and false stores 0 under "clear_system_cache".
			Settings.System.putInt(context.getContentResolver(), "clear_system_cache", 1);
		} else {
			Settings.System.putInt(context.getContentResolver(), "clear_system_cache", 0);
		}
	}

	/**
	 * 设置横屏、竖屏
	 *
	 * @param context
	 * @param oriention "1"横， "2"竖
	 */
	public static void rotation(Context context, String oriention) {
		Intent intent = new Intent();
		intent.setAction("com.itemp.orierntion.changer");
		// The extra key "orierntion" is matched by name, so it must keep this spelling.
		intent.putExtra("orierntion", oriention);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置时间
	 *
	 * @param context
	 * @param hourOfDay
	 * @param minute
	 */
	public static void systemTime(Context context, String hourOfDay, String minute) {
		Intent intent = new Intent("rk.android.setsystemtime.action");
		intent.putExtra("hourOfDay", hourOfDay);
		intent.putExtra("minute", minute);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置日期
	 *
	 * @param context
	 * @param year
	 * @param month
	 * @param day
	 */
	public static void systemDate(Context context, String year, String month, String day) {
		Intent intent = new Intent("rk.android.setsystemdate.action");
		intent.putExtra("year", year);
		intent.putExtra("month", month);
		intent.putExtra("day", day);
		context.sendBroadcast(intent);
	}


	/**
	 * 设置安装限制
	 *
	 * @param context
	 * @param packagenames 多个包名的合集，eg: com.rockchips.ptt.krizer;com.itemp.animationsetting;
	 * @param modeFlag     参数:DISABLED_MODE, WHITELIST_MODE, BLACKLIST_MODE 0,1,2
	 */
	public static void intallBlock(Context context, String[] packagenames, int modeFlag) {
		Intent intent = new Intent("rk.android.setinstallpackage.action");
		// A null or empty list sends the broadcast with no "intallBlock" bundle, so modeFlag is
		// dropped as well.
		if (packagenames != null && packagenames.length > 0) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < packagenames.length; i++) {
				// Every name gets a trailing ";", e.g. {"a.b", "c.d"} becomes "a.b;c.d;".
				builder.append(packagenames[i] + ";");
			}
			Bundle intallBlockBnd = new Bundle();
			intallBlockBnd.putString("intallBlockPackages", builder.toString());
			intallBlockBnd.putInt("intallBlockMode", modeFlag);
			intent.putExtra("intallBlock", intallBlockBnd);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * Values for intallBlock's modeFlag; they are passed as given and not checked.
	 */
	public static final int DISABLED_MODE = 0x0;
	public static final int WHITELIST_MODE = 0x1;   //白名单
	public static final int BLACKLIST_MODE = 0x2;   //黑名单

	/**
	 * 接收wake on lan消息（可参考“唤醒” wakeup(Context context)
	 *
	 * @param context
	 */
	public static void wtg(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.intent.itemp.set.wtg");
		context.sendBroadcast(intent);
	}

	/**
	 * 暂停开关机定时器，同 enableTimeSwitch 成对使用
	 *
	 * @param context
	 */
	public static void disableTimeSwitch(Context context) {
		Intent timeIntent = new Intent();
		// Pairs with enableTimeSwitch; the schedules set through setPowerOnTime and
		// setPowerOffTime are not sent again here.
		timeIntent.setAction("rk.android.rtc.closeAll");
		context.sendBroadcast(timeIntent);
	}

	/**
	 * 开启开关机定时器，同 disableTimeSwitch 成对使用
	 *
	 * @param context
	 */
	public static void enableTimeSwitch(Context context) {
		Intent timeIntent = new Intent();
		timeIntent.setAction("rk.android.rtc.catAll");
		context.sendBroadcast(timeIntent);
	}

	/**
	 * 截屏到指定区域, 需要root权限
	 *
	 * @param path     指定path
	 * @param fileName 文件命名，会自动生成png格式
	 */
	public static void screenShotForYourPath(String path, String fileName) {
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		File myCaptureFile = new File(path, fileName);
		try {
			// The file need not exist yet; screencap creates it. mkdirs result is not checked, so
			// a folder that cannot be made only shows up as a missing file later.
			Log.d("yu", "========" + myCaptureFile.getAbsolutePath());
			// quote the path so the root shell treats it as a single argument
			String cmd = "screencap -p '" + myCaptureFile.getAbsolutePath().replace("'", "'\\''") + "'";
			executeCMD("su", cmd);
		} catch (Exception ex) {
			Log.d("yu", "======================" + ex.toString());
		}
	}

	/**
	 * Writes the command to the shell's stdin rather than passing it as an argument, then sends
	 * exit so the shell ends after one command. This waits for the shell to end, then releases
	 * the process and its streams.
	 */
	private static void executeCMD(String cmdOfFirstPart, String cmdToExecuteInRoot) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(cmdOfFirstPart);
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(cmdToExecuteInRoot + "\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			Log.d("yu", "======================" + e.toString());
			e.printStackTrace();
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}

	/**
	 * 清理内存
	 *
	 * @param context
	 */
	public static void memoryFlashClean(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.intent.itemp.set.memoryclean");
		context.sendBroadcast(intent);
	}

	/**
	 * 切换HDMI_1
	 *
	 * @param context
	 */
	public static void switchHdmi_1(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.itemp.hdmi1_in");
		context.sendBroadcast(intent);
	}

	/**
	 * 切换HDMI_2
	 *
	 * @param context
	 */
	public static void switchHdmi_2(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.itemp.hdmi2_in");
		context.sendBroadcast(intent);
	}

	/**
	 * 显示 SystemBar
	 *
	 * @param context
	 */
	public static void controlSystemBarShow(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.itemp.sysbar.show");
		context.sendBroadcast(intent);
	}

	/**
	 * 隐藏 SystemBar
	 *
	 * @param context
	 */
	public static void controlSystemBarHide(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.itemp.sysbar.hide");
		context.sendBroadcast(intent);
	}


	/**
	 * 设置 wake on lan enable
	 *
	 * @param context
	 */
	public static void controlWolEnable(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.itemp.wol.enable");
		context.sendBroadcast(intent);
	}

	/**
	 * 设置 wake on lan disable
	 *
	 * @param context
	 */
	public static void controlWolDisable(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.itemp.wol.disable");
		context.sendBroadcast(intent);
	}

	/**
	 * 状态栏显示、隐藏
	 *
	 * @param context
	 * @param statusShow true:show(显示)、false:hide(隐藏)
	 */
	public static void controlStatusShowHide(Context context, boolean statusShow) {
		if (statusShow) {
			Intent intent = new Intent();
			intent.setAction("com.itemp.statusbar.show");
			context.sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction("com.itemp.statusbar.hide");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 设置声音enable、disable
	 *
	 * @param context
	 * @param enable  true:enable、false:disable
	 */
	public static void controlSoundEnableDisable(Context context, boolean enable) {

		if (enable) {
			Intent intent = new Intent();
			intent.setAction("com.itemp.sound.enable");
			context.sendBroadcast(intent);
		} else {
			Intent intent = new Intent();
			intent.setAction("com.itemp.sound.disable");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 设置屏幕亮度
	 *
	 * @param context
	 * @param value   eg: 0~255
	 */
	public static void controlScreenBrightness(Context context, String value) {
		Intent intent = new Intent();
		intent.setAction("android.intent.item.brightness");
		// The brightness is sent as a string, e.g. "128". Its range is not checked here.
		intent.putExtra("value", value);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置gpio高低电平，A0位set value, Note：需要函数read_gpioA0() switch的时候设置输入模式  controlGpioA0Direction(mContext,"in")
	 * 读取状态
	 *
	 * @param context
	 * @param gpioValue eg:"0" or "1"
	 */
	public static void controlGpioA0Set(Context context, String gpioValue) {

		Intent intent = new Intent();
		intent.setAction("android.intent.item.gpio.a0.set");
		// The level is sent as a string, "0" or "1".
		intent.putExtra("value", gpioValue);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置gpio高低电平，A1位set value Note：需要函数read_gpioA1 switch的时候设置输入模式  controlGpioA1Direction(mContext,"in")
	 * 读取状态
	 *
	 * @param context
	 * @param gpioValue eg:"0" or "1"
	 */
	public static void controlGpioA1Set(Context context, String gpioValue) {

		Intent intent = new Intent();
		intent.setAction("android.intent.item.gpio.a1.set");
		intent.putExtra("value", gpioValue);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置gpio高低电平，A2位set value Note：需要函数read_gpioA2() switch的时候设置输入模式  controlGpioA2Direction(mContext,"in")
	 * 读取状态
	 *
	 * @param context
	 * @param gpioValue eg:"0" or "1"
	 */
	public static void controlGpioA2Set(Context context, String gpioValue) {

		Intent intent = new Intent();
		intent.setAction("android.intent.item.gpio.a2.set");
		intent.putExtra("value", gpioValue);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置gpio方向 A0位
	 *
	 * @param context
	 * @param directionValue eg: "in" (input) 或 "out" (output)
	 */
	public static void controlGpioA0Direction(Context context, String directionValue) {

		Intent intent = new Intent();
		intent.setAction("android.intent.item.gpio.a0.direction");
		intent.putExtra("value", directionValue);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置gpio方向 A1位
	 *
	 * @param context
	 * @param directionValue eg: "in" (input) 或 "out" (output)
	 */
	public static void controlGpioA1Direction(Context context, String directionValue) {

		Intent intent = new Intent();
		intent.setAction("android.intent.item.gpio.a1.direction");
		intent.putExtra("value", directionValue);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置gpio方向 A2位
	 *
	 * @param context
	 * @param directionValue eg: "in" (input) 或 "out" (output)
	 */
	public static void controlGpioA2Direction(Context context, String directionValue) {

		Intent intent = new Intent();
		intent.setAction("android.intent.item.gpio.a2.direction");
		intent.putExtra("value", directionValue);
		context.sendBroadcast(intent);
	}

	/** read_file's value when the gpio file cannot be read; the read_gpio methods hand it on. */
	private static final String GPIO_READ_FAILED = "1024";

	/**
	 * 读取gpio状态 A0位，"/sys/class/mynode_class/mynode_device/gpiovalue"
	 *
	 * @return gpioA0 status 0 or 1, or "1024" when the file cannot be read
	 */
	public static String read_gpioA0() {
		String gpioA0 = read_file();
		// Keeps the text before the first comma, e.g. a line "1,0,1" gives "1". A line with no
		// comma, such as read_file's "1024" on a failed read, is returned whole.
		int comma = gpioA0.indexOf(",");
		if (comma >= 0) {
			gpioA0 = gpioA0.substring(0, comma);
		}
		return gpioA0;
	}

	/**
	 * 读取gpio状态 A1位，"/sys/class/mynode_class/mynode_device/gpiovalue"
	 *
	 * @return gpioA1 status 0 or 1, or "1024" when the file cannot be read
	 */
	public static String read_gpioA1() {
		String gpioA1 = read_file();
		// read_file's "1024" on a failed read is returned as it is, not parsed as pin levels.
		if (GPIO_READ_FAILED.equals(gpioA1)) {
			return gpioA1;
		}
		// Removes every run of punctuation and whitespace first, so "1,0,1" becomes "101" and
		// index 1 gives "0". This only lines up if each value is one character.
		gpioA1 = gpioA1.replaceAll("[\\p{Punct}\\p{Space}]+", "");
		return gpioA1.substring(1, 2);
	}

	/**
	 * 读取gpio状态 A2位，"/sys/class/mynode_class/mynode_device/gpiovalue"
	 *
	 * @return gpioA2 status 0 or 1, or "1024" when the file cannot be read
	 */
	public static String read_gpioA2() {
		String gpioA2 = read_file();
		if (GPIO_READ_FAILED.equals(gpioA2)) {
			return gpioA2;
		}
		// Same stripping as read_gpioA1; "1,0,1" becomes "101" and index 2 gives "1".
		gpioA2 = gpioA2.replaceAll("[\\p{Punct}\\p{Space}]+", "");
		gpioA2 = gpioA2.substring(2, 3);
		return gpioA2;
	}

	/**
	 * 读取gpio状态文件的第一行，读取失败时返回 "1024"
	 */
	public static String read_file() {
		String file_text;
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader("/sys/class/mynode_class/mynode_device/gpiovalue"));
			file_text = bufferedReader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			return GPIO_READ_FAILED;
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file_text;
	}

	/**
	 * 设置静态ip
	 *
	 * @param ipAddr
	 * @param gateway
	 * @param netMask
	 * @param dns1
	 * @param dns2
	 */
	public static void setStaticIp(Context context, String ipAddr, String gateway, String netMask, String dns1, String dns2) {

		Intent intent = new Intent("com.itemp.adb.static.ip");
		intent.putExtra("ipAddr", ipAddr);
		intent.putExtra("gateway", gateway);
		intent.putExtra("netMask", netMask);
		intent.putExtra("dns1", dns1);
		intent.putExtra("dns2", dns2);
		context.sendBroadcast(intent);
	}

	/**
	 * 切换DHCP/静态ip
	 *
	 * @param context
	 * @param static_dhcp [0, 1]
	 */
	public static void switchStaticAndDhcp(Context context, String static_dhcp) {

		Intent intent = new Intent("com.itemp.adb.switch.static.ip");
		// Sent as a string, "0" or "1", not as an int.
		intent.putExtra("static_dhcp", static_dhcp);
		context.sendBroadcast(intent);
	}
}
