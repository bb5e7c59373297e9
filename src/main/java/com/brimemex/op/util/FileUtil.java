package com.brimemex.op.util;

import java.io.File;

public class FileUtil {
	/**
	 * True only when no lsof output line ends with the absolute path; any exception returns false,
	 * treating the file as busy.
	 */
	public static boolean isFileFree(File file){
		String path = file.getAbsolutePath();
		try{
			String output = RuntimeUtil.exec("lsof");
			StringBuilder matched = new StringBuilder();
			if(output != null){
				for(String line : output.split("\\r?\\n")){
					if(line.endsWith(" " + path)){
						if(matched.length() > 0){
							matched.append(System.getProperty("line.separator"));
						}
						matched.append(line);
					}
				}
			}
			String result = matched.toString().trim();
			System.out.println(result);
			if(result == null || result.isEmpty()){
				return true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
