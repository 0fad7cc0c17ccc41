package com.garbebex.hsm.util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dtools.ini.BasicIniFile;
import org.dtools.ini.FormatException;
import org.dtools.ini.IniFile;
import org.dtools.ini.IniFileReader;
import org.dtools.ini.IniItem;
import org.dtools.ini.IniSection;

/**
 * 读取工作目录下 config.ini 中的配置项。
 */
public class IniFileUtil {

	public static String getPropertyValue(String sectionName, String key) {
		// The path follows user.dir at call time, and the file is read again on every call.
		File inFile = new File(System.getProperty("user.dir") + "/config.ini");
		IniFile iniFile = new BasicIniFile();
		IniFileReader reader = new IniFileReader(iniFile, inFile);

		// Read errors are only printed, so the lookup below runs on whatever was parsed. An
		// absent section or key gives null.
		try {
			reader.read();
		} catch (FormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		IniSection section = iniFile.getSection(sectionName);
		IniItem item = section == null ? null : section.getItem(key);
		return item == null ? null : item.getValue();
	}

	@SuppressWarnings("unchecked")
	public static HashMap getPropertyMap(String sectionName) {
		File inFile = new File(System.getProperty("user.dir") + "/config.ini");
		System.out.println("配置文件地址："+System.getProperty("user.dir")+"/config.ini");
		IniFile iniFile = new BasicIniFile();
		IniFileReader reader = new IniFileReader(iniFile, inFile);

		try {
			reader.read();
		} catch (FormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Values stay raw strings, and a later item with the same name replaces an earlier one. An
		// absent section gives an empty map.
		IniSection section = iniFile.getSection(sectionName);
		Iterator it = section == null ? Collections.emptyIterator() : section.iterator();
		IniItem item = null;
		HashMap map = new HashMap();
		while (it.hasNext()) {
			item = (IniItem) it.next();
			map.put(item.getName(), item.getValue());
		}
		return map;
	}

	/**
	   * @param args String[]
	   */
	public static void main(String[] args) {
		System.out.println(IniFileUtil.getPropertyValue("HSM", "PIN"));
		HashMap map = IniFileUtil.getPropertyMap("HSM");
		try {
			// A missing or non-numeric SLOT makes Integer.parseInt throw NumberFormatException,
			// which is logged below.
			System.out.println(Integer.parseInt((String) map.get("SLOT")));
		} catch (Exception ex) {
			Log log = LogFactory.getLog("IniFileUtil");
			log.error("the data is error!" + ex);
			ex.printStackTrace();
		}
	}
}
