package com.beldetia.btconfig.utils;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Static helpers for checking and creating files on external storage.
 */
public class FileUtility {
	//测试时打印信息使用的 TAG 标志头.
	private final static String TAG = FileUtility.class.getSimpleName();

	public static boolean exists(final String fullFileName) {
		return new File(fullFileName).exists();
	}
	
	/**
	 * 将当前 APP 中资源文件作为文件创建.
	 * 将程序 assets 文件夹中的资源文件, 复制 [可能包括自动创建缺失目录树] 到外存文件.
	 * 
	 * @param context 当前应用或类的 Context 对象, 用于获取资源文件流读取句柄.
	 * @param assetsFileName 将要拷贝的 assets 文件 名 (包含后缀名, 该文件内容将全部拷贝).
	 * 							该项不可为 null.
	 * @param targetFileNameAndPath 将要拷贝到的目标文件路径.
	 * 								该项不可为 null.
	 * @param overwrite 当目标文件已存在时, true = 覆盖已有目标文件内容, false = 不执行任何操作.
	 * @return true = 操作成功, false = 操作失败.
	 */
	public static boolean createFileFromAsset(final Context context,
			final String assetsFileName, final String targetFileNameAndPath, final boolean overwrite) {
		
		File outputFile = createFile(targetFileNameAndPath, overwrite);
		// Failure when the target cannot be created, so an existing file with overwrite false
		// also reports failure.
		if(outputFile == null)
			return false;
		
		InputStream is = null;
		int length = 0;
		byte[] buffer = null;
		
		try {
			is = context.getAssets().open(assetsFileName);
			// The whole asset is sized from available() and read in full; a shorter stream throws.
			length = is.available();
			buffer = new byte[length];
			new DataInputStream(is).readFully(buffer, 0, length);
		} catch (Exception e) { // Catch 异常.
			e.printStackTrace();
			return false; // the target is left as it was
		} finally { // 关闭读写流.
			if(is != null)try { is.close(); } catch(Exception ex) { };
		}
		
		FileOutputStream fos = null;
		boolean result = false;
		
		try {
			// Opening the stream truncates the existing file, which is how overwrite replaces old
			// content.
			fos = new FileOutputStream(outputFile);
			fos.write(buffer, 0, length);
			result = true;
		} catch (Exception e) { // Catch 异常.
			e.printStackTrace();
		} finally { // 关闭读写流.
			if(fos != null)try { fos.close(); } catch(Exception ex) { };
		}
		return result;
	}
	
	/**
	 * 创建给定文件名的文件并返回创建句柄.
	 * @param fileName 给定的准备创建的文件名或当前路径的相对路径 (包括文件后缀名).
	 * 						如: "AAA.config". 该项可自动创建缺失的路径目录.
	 * @param overwrite 当文件已存在时, true = 仍返回该文件句柄, false = 不执行任何操作.
	 * @return 创建成功 (或文件已存在且允许覆写) 时返回文件句柄 File 对象, 反之返回 null.
	 */
	public static File createFile(final String fileName, final boolean overwrite) {
		// With overwrite false an existing file yields null; with true the same file is returned
		// unchanged.
		File file = new File(fileName);
		if(file.exists() && (overwrite == false))
			return null;
		// A bare file name has no parent, so no directories are created for it.
		File parent = file.getParentFile();
		if(parent != null && parent.exists() == false)
			if(parent.mkdirs() == false) {
				Log.e(TAG, "Create parent directory("
						+ parent.getPath() + ") failed");
				return null;
			}
		// createNewFile() returns false for an existing file; that result is ignored so the
		// existing file is still returned.
		try { file.createNewFile(); }
		catch (Exception e) { Log.e(TAG, file.getPath());
			e.printStackTrace(); return null; }
		return file;
	}
	
}
