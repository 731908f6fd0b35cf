/*
 * Stores uploaded or streamed content as files under a base directory on the server. Both entry
 * points first call createFileOnServer, which creates the base directory if needed, rejects names
 * that resolve outside it, and replaces any existing file with an empty one. readByteWriteFile
 * then copies the content in. getFileByClient takes that content from a multipart request parsed
 * with Commons FileUpload, while createFile takes a ready InputStream.
 */
package com.cloud.tools.utils;

import com.cloud.tools.exception.CloudServiceException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerFileUtil {

    private static Logger logger = LogManager.getLogger(ServerFileUtil.class);
    /**
     * 3145728 is 3 × 1024 × 1024 bytes.
     */
    private Integer FILE_SIZE_MAX = 3145728;//word文件大小3M
    /**
     * 9437184 is 9 × 1024 × 1024 bytes and applies to the whole request body.
     */
    private Integer SIZE_MAX = 9437184;//总大小9M
    public static ServerFileUtil serverFileUtil = null;

    public static ServerFileUtil getInstance() {
        if (serverFileUtil == null){
            serverFileUtil = new ServerFileUtil();
        }
        return serverFileUtil;
    }

    /**
     * The empty target file is created before the request is parsed, so a request that fails to
     * parse still leaves it on disk. The returned path is built from baseUrl and the name, not the
     * canonical path.
     */
    public String getFileByClient(String baseUrl, String newFileName, HttpServletRequest request, Integer dataType) throws Exception {
        File targetFile = createFileOnServer(baseUrl, newFileName);
        FileUpload(baseUrl, targetFile, request);
        return targetFile.getPath();
    }
    public String getFileByClient(String baseUrl, String newFileName, HttpServletRequest request) throws Exception {
        return getFileByClient(baseUrl, newFileName, request, 1);
    }
    /**
     * 通过request的输入流上传文件
     * @param baseUrl 数据根路径
     * @param targetFile 新文件
     * @param request  浏览器请求
     * @throws Exception
     */
    private void FileUpload(String baseUrl, File targetFile , HttpServletRequest request) throws Exception {
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
        // Items larger than the 8192-byte threshold are spooled to temporary files in the
        // catalina.home directory. Smaller items stay in memory.
        diskFileItemFactory.setRepository(new File(System.getProperty("catalina.home")));
        diskFileItemFactory.setSizeThreshold(8192);// 设置缓冲区大小
        ServletFileUpload upload = new ServletFileUpload(diskFileItemFactory);
        upload.setHeaderEncoding("UTF-8");// 上传
        upload.setFileSizeMax(FILE_SIZE_MAX);//设置每一个文件大小
        upload.setSizeMax(SIZE_MAX);//设置总共文件大小
        try {
            // parseRequest throws when one file exceeds FILE_SIZE_MAX or the request exceeds
            // SIZE_MAX. The catch logs and rethrows this, so getFileByClient fails.
            List<FileItem> list = upload.parseRequest(request);
            //循环获取form表单数据
            for (FileItem fileItem : list) {
                if (fileItem.isFormField()){
                    logger.error("===" + fileItem.getString("UTF-8"));
                    continue;
                }
                String fileName = fileItem.getName();
                fileName = fileName.substring(fileName.lastIndexOf("\\") + 1);
                // Every file part is copied into the same targetFile through a truncating
                // FileOutputStream, so with several parts only the last one's bytes remain.
                readByteWriteFile(targetFile, fileItem.getInputStream());
            }
        }catch (Exception ex){
            ex.printStackTrace();
            logger.error(ex.getMessage());
            throw ex;
        }
    }

    /**
     * 通过inputstream读取文件
     * @param newFile
     * @param inputStream
     * @throws Exception
     */
    private void readByteWriteFile(File newFile, InputStream inputStream) throws Exception {
        FileOutputStream fileOutputStream = null;
        DataInputStream dataInputStream = null;
        try {
            fileOutputStream = new FileOutputStream(newFile);
            dataInputStream = new DataInputStream(inputStream);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = dataInputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
            }
            fileOutputStream.flush();
        }catch (Exception ex){
            ex.printStackTrace();
            logger.error(ex.getMessage());
        }finally {
            if (fileOutputStream != null ){
                fileOutputStream.close();
            }
            if (dataInputStream != null){
                dataInputStream.close();
            }
        }
    }
    /**
     * 通过file对象创建文件
     * @param baseUrl
     * @param fileName
     * @param inputStream
     * @return
     * @throws Exception
     */
    public String createFile(String baseUrl, String fileName, InputStream inputStream) throws Exception{
        File newFile = null;
        try {
            // A blank name or path is caught below with newFile still null, so the method returns
            // null. A failed copy, by contrast, still returns the path.
            if (StringUtils.isBlank(fileName) || StringUtils.isBlank(baseUrl)){
                throw new CloudServiceException("CLOUD_00100", "文件名或者路径为空");
            }
            newFile = createFileOnServer(baseUrl, fileName);
            readByteWriteFile(newFile, inputStream);
        }catch (Exception ex){
            ex.printStackTrace();
            logger.error(ex.getMessage());
        }
        return newFile == null ? null : newFile.getPath();
    }
    /**
     * 服务器端创建一个文件
     * @param baseUrl
     * @param newFileName
     * @throws Exception
     */
    private File createFileOnServer(String baseUrl, String newFileName) throws Exception {
        File file = new File(baseUrl);
        if (!file.exists()){
            file.mkdirs();
        }
        File tempFile = new File(file.getPath() + "/" + newFileName);
        // Canonical paths resolve ".." and symbolic links before the comparison. For example, base
        // /data with name ../etc/x resolves to /etc/x and is rejected, and an empty name resolves
        // to /data itself and is also rejected. Path.startsWith compares whole name elements, so
        // /data2/x does not count as inside /data.
        File baseDir = file.getCanonicalFile();
        File target = tempFile.getCanonicalFile();
        if (target.equals(baseDir) || !target.toPath().startsWith(baseDir.toPath())){
            throw new IOException("文件路径不在数据根路径内: " + newFileName);
        }
        if (tempFile.exists()){
            tempFile.delete();
        }
        tempFile.createNewFile();
        return tempFile;
    }

}
