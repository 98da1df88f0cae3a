package com.beldetia.btconfig.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ini 配置文件的读写工具, 按节名与键名管理配置项.
 */
public class IniFile {
	public static final char SEC_BEGIN = '['; // 用于判定节名的符号定义.
	public static final char SEC_END = ']'; // 用于判定节名的符号定义.
	public static final char INI_COM = ';'; // 用于判定是否是本行是否是注释.
	public static final String SPLIT_EQUALS = "="; // 键值分割符号.

	public static String sEncoding = "UTF-8";

	//测试时打印信息使用的 TAG 标志头.
	public final static String TAG = "IniFile";
	
	/**
	 * Section name maps to a key/value table. The empty string holds keys that come before any
	 * section header. Hashtable rejects null keys and values.
	 */
	protected Map<String, Map<String, String>> mMap = new Hashtable<String, Map<String, String>>();

	/**
	 * 将键值对信息保存到目标 ini 配置文件中.
	 * 保存时, 注释项将全部遗失.
	 * 
	 * @param fullFileName 目标 ini 配置文件中全路径文件名 (相对或绝对).
	 * @return 	如果文件保存成功则返回 true, 
	 * 			如果文件保存失败则返回 false.
	 */
	public boolean save(final String fullFileName) {
		File file = new File(fullFileName);
		
		File parent = file.getParentFile();
		// A name with no directory part has no parent to create.
		if(parent != null && parent.exists() == false)
			if(parent.mkdirs() == false) {
				Log.e(TAG, "Create parent directory failed.");
				return false;
			}
		
		// 创建目标文件.
		try { file.createNewFile(); }
		catch (Exception e) { e.printStackTrace(); }

		try (FileOutputStream output = new FileOutputStream(file)) {
			// Writes the whole content from toString(), so comments and the original order are
			// lost.
			output.write(toString().getBytes(sEncoding));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 将目标 ini 配置文件中的键值对信息, 载入到本 IniFile 对象中.
	 * 
	 * @param fullFileName 目标 ini 配置文件中全路径文件名 (相对或绝对).
	 * @return 如果文件加载成功则返回 true, 如果文件加载失败则返回 false.
	 */
	public boolean load(final String fullFileName) {
		File file = new File(fullFileName);
		
		if (file.exists() == false) {
			Log.e(TAG, "No such file("+file.getPath()+") exists."); // No such file exists.
			return false;
		}
		
		// 读取文件内容.
		try (FileInputStream fileInputStream = new FileInputStream(file)) {// 读取实例.
			List<String> lines = new ArrayList<String>();

			// The stream was just constructed, so it is never null here; the body always runs when
			// no exception occurs.
			if (fileInputStream != null) {
				InputStreamReader inputreader = new InputStreamReader(
						fileInputStream, sEncoding);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line = null;

				// 逐行读取内容.
				while ((line = buffreader.readLine()) != null)
					lines.add(line);

				fromStringLines(lines);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 清空 ini 配置项全部内容.
	 */
	public void clear() {
		// Only empties the value tables; the section entries themselves stay in the map.
		for (Map<String, String> i : mMap.values())
			i.clear();
	}

	/**
	 * 判断当前 ini 配置项中是否在目标节名内存在目标键名的对象.
	 * 
	 * @param sec 节名(为空串 "" 时指无节名项集合).
	 * @param key 键名
	 * @return 如果当前 ini 配置项中存在对应项, 则返回 true, 否则返回 false.
	 */
	public boolean containsItem(String sec, String key) {
		if (mMap.containsKey(sec)) {
			Map<String, String> buf = mMap.get(sec);
			if (buf.containsKey(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 从当前 ini 配置项中获取目标节名内目标键名的值, 该项的缺省值为: ""
	 * 
	 * @param sec 节名(为空串 "" 时指无节名项集合).
	 * @param key 键名
	 * @return 如果当前 ini 配置项中存在对应项, 则将该项值返回,
	 *         如果不存在对应项, 则将默认值返回.
	 */
	public String getItem(String sec, String key) {
		return getItem(sec, key, "");
	}

	/**
	 * 从当前 ini 配置项中获取目标节名内目标键名的值.
	 * 
	 * @param sec 节名(为空串 "" 时指无节名项集合).
	 * @param key 键名
	 * @param def 默认返回值
	 * @return 如果当前 ini 配置项中存在对应项, 则将该项值返回,
	 *         如果不存在对应项, 则将默认值返回.
	 */
	public String getItem(String sec, String key, String def) {
		if (mMap.containsKey(sec)) {
			Map<String, String> buf = mMap.get(sec);
			if (buf.containsKey(key)) {
				return buf.get(key);
			}
		}
		return def;
	}

	/**
	 * 设置当前 ini 配置项中目标节名内目标键名的值, 在该项不存在的情况下, 将设置为创建.
	 * 
	 * @param sec 节名(为空串 "" 时指无节名项集合).
	 * @param key 键名
	 * @param val 该键名对应的新值.
	 */
	public void setItem(String sec, String key, String val) {
		Map<String, String> buf;
		if (mMap.containsKey(sec))
			buf = mMap.get(sec);
		else
			mMap.put(sec, buf = new Hashtable<String, String>());
		buf.put(key, val);
	}

	/**
	 * 从 ini 配置项中删除该参数, 即删除对应的节名.
	 * 
	 * @param sec 节名(为空串 "" 时指无节名项集合).
	 */
	public void deleteItem(String sec) {
		// Removes the whole section with all of its keys.
		if (mMap.containsKey(sec))
			mMap.remove(sec);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		String sec;
		Map<String, String> buf;

		// Sections are written in name order, so the unnamed one ("") comes first, before any
		// header; keys within a section are written in no fixed order.
		for (Map.Entry<String, Map<String, String>> kv_sec : new TreeMap<String, Map<String, String>>(mMap).entrySet()) {
			sec = kv_sec.getKey();
			// Reference comparison with "" matches only the interned literal, so an empty name
			// built at runtime would still get a "[]" header.
			if (sec != null && (sec != ""))
				result.append("\r\n[" + sec + "]\r\n");
			buf = kv_sec.getValue();
			for (Map.Entry<String, String> kv : buf.entrySet())
				result.append(kv.getKey() + SPLIT_EQUALS + kv.getValue().replace("\n", "\\n") + "\r\n");
		}
		return result.toString();
	}
	
	public void fromStringLines(List<String> lines) {
		int imax = lines.size();
		// 读取文件的每一行.
		int lpos;
		String line;

		String sec = "";
		// Keys are assigned to the last section header seen. A later duplicate key overwrites the
		// earlier one.
		for (int i = 0; i < imax; ++i) {
			line = lines.get(i);
			if (line == null || line.length() == 0)
				continue;

			// The do/while(false) lets each case exit with break and move on to the next line.
			do { // 状态机判断当前语句类型.
				// 表头行 == 注释行 : 跳过, 继续.
				if (line.charAt(0) == INI_COM)
					break;
				// 表头行 != 注释行 : 尝试寻找是否是节名.
				if (line.charAt(0) == SEC_BEGIN) {
					lpos = line.lastIndexOf(SEC_END);
					// "[]" or a line without ']' resets the section to "", so the keys that follow
					// go to the unnamed section.
					if (lpos <= 1) // 没有找到节名结尾符, 或节名字符串太短, 将忽略.
						sec = "";
					else
						sec = line.substring(1, lpos); // 截取并记录当前节名.
					break;
				}
				// 该行, 既不是注释行, 也不是节名行,
				// 尝试按 K/V 关系进行解析,
				// 并通过当前 sec 变量值, 将其存入指定区间, 当首行内容无节名时,
				// 其 sec 变量预设为 ""(空字符串).
				String[] param = line.split(SPLIT_EQUALS, 2);
				if (param.length < 2) { // 这一行的有效字符过少, 或没有键值对.
					Log.w(TAG, line);
					break;
				}
				// A literal backslash-n in the value becomes a real newline; toString() escapes it
				// back.
				setItem(sec, param[0], param[1].replace("\\n", "\n")); // 向 IniFile 对象添加参数.
			} while (false);
		}
	}
}
