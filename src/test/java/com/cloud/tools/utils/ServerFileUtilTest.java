/*
 * Tests ServerFileUtil's upload and stream-writing helpers against a temporary directory, using
 * hand-built multipart bodies in Spring's mock servlet request. Each test first points
 * catalina.home at that directory. The tests then check the saved bytes, the size limit, the
 * refusal of a name that escapes the root, and the null result for a blank name.
 */
package com.cloud.tools.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.fileupload.FileUploadBase.FileSizeLimitExceededException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

class ServerFileUtilTest {

    @TempDir
    File dir;

    @BeforeEach
    void catalinaHome() {
        // JUnit gives each test method a fresh @TempDir, so the property is reset before every
        // test.
        System.setProperty("catalina.home", dir.getPath());
    }

    /** 浏览器提交的 multipart/form-data 请求：一个表单字段和一个文件 */
    private MockHttpServletRequest upload(byte[] data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--B\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n报告\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\docs\\r.docx\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setContentType("multipart/form-data; boundary=B");
        request.setContent(body.toByteArray());
        return request;
    }

    @Test
    void uploadWritesTheFileUnderTheRoot() throws Exception {
        // The content ends in \r\n-- just before the \r\n--B-- closing delimiter, so the parser
        // must not cut the file at the first \r\n--. All 14 bytes must come back.
        byte[] data = "docx bytes\r\n--".getBytes(StandardCharsets.UTF_8);
        String path = ServerFileUtil.getInstance().getFileByClient(dir.getPath(), "report.docx", upload(data));
        // The saved name is the report.docx argument, not the client filename r.docx.
        assertEquals(new File(dir, "report.docx").getPath(), path);
        assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
    }

    @Test
    void uploadRefusesTooLargeFilesAndPathsOutsideTheRoot() throws Exception {
        // This is one byte over 3145728 (3 × 1024 × 1024), and the upload must fail with
        // FileSizeLimitExceededException.
        byte[] large = new byte[3145728 + 1];
        Arrays.fill(large, (byte) 'x');
        assertThrows(FileSizeLimitExceededException.class, () ->
                ServerFileUtil.getInstance().getFileByClient(dir.getPath(), "large.docx", upload(large)));

        File root = new File(dir, "root");
        // root is never created. ../x.docx resolves to dir/x.docx, outside it, so an IOException
        // is expected and no file may be written.
        assertThrows(IOException.class, () ->
                ServerFileUtil.getInstance().getFileByClient(root.getPath(), "../x.docx", upload(new byte[1])));
        assertFalse(new File(dir, "x.docx").exists());
    }

    @Test
    void createFileWritesTheStreamOrReturnsNullForABlankName() throws Exception {
        byte[] data = "stream".getBytes(StandardCharsets.UTF_8);
        String path = ServerFileUtil.getInstance().createFile(dir.getPath(), "a.txt", new ByteArrayInputStream(data));
        assertArrayEquals(data, Files.readAllBytes(Paths.get(path)));
        // A name made only of a space yields null instead of a path.
        assertNull(ServerFileUtil.getInstance().createFile(dir.getPath(), " ", new ByteArrayInputStream(data)));
    }
}
