/*
 * Names the outcomes of uploading a file with resume, delete and rename steps, each carrying a
 * Chinese message that getValue returns.
 */
package com.brimemex.op;

/**
 * 上传文件状态提示
 */
public enum UploadStatus {

	Upload_New_File_Success("上传新文件成功并改名成功"),
	Upload_New_File_Failed("上传新文件失败"),
	Upload_New_File_Rename("上传新文件成功并改名失败"),
	Delete_Bigger_Success("删除远程大文件成功 "),
	Delete_Bigger_Failed("删除远程大文件失败"),
	Upload_Break_And_Rename("断点续传成功并改名成功"),
	Upload_Break_But_Rename("断点续传成功并改名失败 "),
	Iont_Delete_Remote_Success("不符合续传条件并删除成功"),
	Iont_Delete_Remote_Faild("不符合续传条件并删除失败"),
	Delete_Remote_Faild("续传失败并删除远程文件失败"),
	Delete_Remote_Success("续传失败并删除远程文件成功 "),
	Exist_Raname_Faild("已完整存在并改名失败删除成功"),
	Exist_Raname_Faild2("已完整存在并改名失败删除失败"),
	Exist_Rename_Success("已完整存在并改名成功");
	
	private String value;
	
	private UploadStatus(String v) {
		value = v;
	}
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		// Each enum constant is a single shared instance, so this changes the message for every
		// user of that constant in the JVM.
		this.value = value;
	}

}
