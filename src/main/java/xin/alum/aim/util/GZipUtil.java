/*
 * Compresses and decompresses text and bytes with GZIP or single-entry ZIP, chosen by the GZip
 * enum, where NONE passes input through. The public text methods pair compression with Base64 so
 * results travel as strings. The byte-array methods work on raw bytes, and the ByteBuf overload
 * copies the readable bytes out and wraps the result. The public string and byte-array methods
 * return null or empty input unchanged, and the private helpers do the stream work.
 */
package xin.alum.aim.util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

/**
 * 工具类：流压缩、解压工具
 */
@UtilityClass
public final class GZipUtil {

  /**
   * 枚举：压缩方式
   */
  public enum GZip {
    GZIP, ZIP, NONE
  }
  
  /**
   * 压缩文本
   * @param zip 压缩的方法
   * @param text 文本
   * @return 压缩后的文本
   */
  public String gzip(final GZip zip, final String text) {
    // Null, empty text and NONE return the input itself; otherwise the switch picks the helper for
    // ZIP or GZIP.
    if (text == null || text.isEmpty() || zip == GZip.NONE) {
      return text;
    }
    String r = text;
    switch (zip) {
      case ZIP:
        r = zip(text);
        break;
      case GZIP:
        r = gzip(text);
        break;
    }
    return r.replace("\r\n", "");
  }

  /**
   * 解压缩文本
   * @param zip 压缩方法
   * @param text 文本
   * @return 解压缩后的文本
   */
  public String ungzip(final GZip zip, final String text) {
    if (text == null || text.isEmpty() || zip == GZip.NONE) {
      return text;
    }
    String r = text;
    switch (zip) {
      case ZIP:
        r = unzip(text);
        break;
      case GZIP:
        r = unGzip(text);
        break;
    }
    return r;
  }

  /**
   * 压缩二进制<br>
   * 本方法不需要Base64编码
   * @param zip 压缩方法
   * @param in 二进制流
   * @return 压缩后的流
   */
  public byte[] gzip(final GZip zip, final byte[] in) {
    if (in == null || in.length == 0 || zip == GZip.NONE) {
      return in;
    }
    byte[] r = in;
    switch (zip) {
      case ZIP:
        r = zip(in);
        break;
      case GZIP:
        r = gzip(in);
        break;
    }
    return r;
  }

  /**
   * 解压缩二进制<br>
   * 本方法不需要Base64编码
   * @param zip 压缩方法
   * @param in 二进制流
   * @return 解压缩后的二进制流
   */
  public byte[] ungzip(final GZip zip, final byte[] in) {
    if (in == null || in.length == 0 || zip == GZip.NONE) {
      return in;
    }
    byte[] r = in;
    switch (zip) {
      case ZIP:
        r = unzip(in);
        break;
      case GZIP:
        r = unGzip(in);
        break;
    }
    return r;
  }

  /**
   * Copies the readable bytes with getBytes at readerIndex, so the reader index of in is not
   * moved.
   */
  public ByteBuf ungzip(final GZip zip, final ByteBuf in) {
    ByteBuf o;
    try {
      byte[] req = new byte[in.readableBytes()];
      in.getBytes(in.readerIndex(), req);
      o = Unpooled.wrappedBuffer(ungzip(zip, req));
    } catch (Exception e) {
      // On any failure the result is a copy of the readable bytes of in, so the compressed data
      // comes back unchanged.
      o = Unpooled.copiedBuffer(in);
      e.printStackTrace();
    }
    return o;
  }

  /**
   * GZIP压缩文本，已通过Base64编码转码
   * @param text 文本
   * @return GZIP压缩后的文本
   */
  private String gzip(final String text) {
    if (text == null || text.isEmpty()) {
      return text;
    }
    // The text is UTF-8 encoded, compressed, then Base64 encoded, so unGzip(String) reverses this
    // in the opposite order: Base64 decode, gunzip, UTF-8 decode.
    byte[] in = text.getBytes(StandardCharsets.UTF_8);
    byte[] r = gzip(in);
    return Base64.getEncoder().encodeToString(r);
  }

  /**
   * GZIP压缩二进制流
   * @param in 输入
   * @return GZIP压缩后的二进制流
   */
  @SneakyThrows
  private byte[] gzip(final byte[] in) {
    if (in == null || in.length == 0) {
      return in;
    }
    // GZIP压缩
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GZIPOutputStream gzip = new GZIPOutputStream(out);
    gzip.write(in);
    // 关闭流
    gzip.close();
    // The bytes are read only after close, which finishes deflation and writes the GZIP trailer.
    return out.toByteArray();
  }

  /**
   * GZIP解压文本，已通过Base64解码转码
   * @param inStr 文本
   * @return GZIP解压后的文本
   */
  @SneakyThrows
  private String unGzip(final String inStr) {
    if (inStr == null) {
      return null;
    }
    byte[] r = Base64.getDecoder().decode(inStr);
    return new String(unGzip(r), StandardCharsets.UTF_8);
  }

  /**
   * GZIP解压二进制流
   * @param in 输入
   * @return GZIP解压后的二进制流
   */
  @SneakyThrows
  private byte[] unGzip(final byte[] in) {
    // Unlike gzip(byte[]), empty input yields null here rather than the input.
    if (in == null || in.length == 0) {
      return null;
    }
    // GZIP解压
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayInputStream inputStream = new ByteArrayInputStream(in);
    GZIPInputStream unGzip = new GZIPInputStream(inputStream);
    // The read buffer is as long as the compressed input (for example, 20 bytes of input reads up
    // to 20 bytes per pass), and the loop keeps reading until -1, so every decompressed byte is
    // collected.
    byte[] buffer = new byte[in.length];
    int offset = -1;
    while((offset = unGzip.read(buffer))!=-1){
      out.write(buffer,0,offset);
    }
    // 关闭流
    unGzip.close();
    inputStream.close();
    return out.toByteArray();
  }

  private String zip(final String inStr) {
    // Whitespace-only text comes back uncompressed; for example "\r\n" is returned as is, and the
    // public gzip then strips it to "".
    if (inStr == null || inStr.trim().isEmpty()) {
      return inStr;
    }
    return Base64.getEncoder().encodeToString(zip(inStr.getBytes(StandardCharsets.UTF_8)));
  }

  @SneakyThrows
  private byte[] zip(final byte[] in) {
    if (in == null || in.length == 0) {
      return in;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ZipOutputStream zout = new ZipOutputStream(out);
    // The data is stored as one entry named "0"; unzip reads only the first entry, whatever its
    // name.
    zout.putNextEntry(new ZipEntry("0"));
    zout.write(in);
    zout.closeEntry();
    // 关闭流
    zout.close();
    return out.toByteArray();
  }

  @SneakyThrows
  private String unzip(final String text) {
    if (text == null || text.isEmpty()) {
      return text;
    }
    return new String(unzip(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
  }

  @SneakyThrows
  private byte[] unzip(final byte[] in) {
    if (in == null || in.length == 0) {
      return in;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayInputStream inputStream = new ByteArrayInputStream(in);
    ZipInputStream zin = new ZipInputStream(inputStream);
    // Moves the stream to the first entry before reading; any later entries are never read.
    zin.getNextEntry();
    byte[] buffer = new byte[in.length];
    int offset = -1;
    while((offset = zin.read(buffer))!=-1){
      out.write(buffer,0,offset);
    }
    zin.close();
    inputStream.close();
    return out.toByteArray();
  }
}
