/*
 * Declares the static native methods the toolkit calls, with native environments and contexts
 * carried as long values on the Java side. init loads the native library and must run before any
 * of these methods is called, because the JVM throws UnsatisfiedLinkError for a native method
 * whose library is not loaded. The class adds no checks of its own: each declaration hands its
 * arguments straight to the native side.
 */
package com.dorrolia.rlp;

import com.dorrolia.util.internal.Native;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * 
 * JNI boundary.
 *
 */
class jni {
    
  static protected void init() {
    Native.loadLibrary("btrlpjni");
  }
    
  static native int get_version_handshake_value();
    
  /**
   * The returned long is the kind of value that the env_ methods and the license checks take as
   * their env argument.
   */
  static native long env_create();
  static native void env_destroy(long env);
  static native int env_initialize_from_file(long env, String path);
  static native int env_initialize_from_buffer(long env, String buffer);

  /**
   * The context creators take a long[] for the native side to write the new context into, leaving
   * the int return for a separate result.
   */
  static native int env_get_context_from_buffer(long env, String buffer, long[] contextPtrReturn);
  static native int env_get_context_from_file(long env, String path, long[] contextPtrReturn);
  static native int env_get_mapped_context_from_buffer(long env, String path, ByteBuffer mappedFile, long rdi_ptr, long[] contextPtrReturn);
    
  static native void context_destroy(long ctx);
  static native void start_document(long ctx);
  static native void end_document(long ctx);

  static native int process_file(long ctx, String outputPath, String inputPath, int offset, String encoding);
  static native int process_byte_buffer(long ctx, ByteBuffer buffer, int offset, int length, String encoding, int flags, String name);
  static native int process_byte_array(long ctx, byte[] buffer, int offset, int length, String encoding, int flags, String name);
  /**
   * The char variants take flags before index and length, while the byte variants take offset and
   * length before encoding; callers must keep this order exactly, since all three are int and Java
   * cannot catch a swap.
   */
  static native int process_char_buffer(long ctx, CharBuffer buffer, int flags, int index, int length);
  static native int process_char_array(long ctx, char[] buffer, int flags, int index, int length);
  static native int process_string(long ctx, String data, int flags);
  static native int process(long ctx);
    
  static native void context_set_property(long ctx, String name, String value);
  static native String context_get_property(long ctx, String name);

  static native java.nio.ByteBuffer get_view_of_notice(long ctx, int noticeType);
  static native int get_singleton_int_notice(long ctx, int noticeType);
    
  static native int size_of_a_pointer();

  static native void context_destroy_result_storage(long ctx); 
  static native String get_root_directory();

  static native void set_root_directory(String s);
  static native String env_get_processor_report(long env); 
  static native String ctx_get_processor_report(long ctx);  

  /**
   * Unlike the env_ methods above, the logging calls take no environment value.
   */
  static native void env_set_log_callback(RLPEnvironment.LogCallback cb);
  static native void env_set_log_level(String levels);
  static native long env_save_log_level_state(); 
  static native void env_restore_log_level_state(long v);
    
  /**
   * Fills the caller's NoticeMetadataInfo instead of returning a new object.
   */
  static native void ctx_fill_metadata(long ctx, int noticeType, NoticeMetadataInfo dest);
  static native String get_version_string();

  static native boolean has_licenses(long env);
  static native boolean has_license_for_language(long env, int qtype, int lang);
  static native boolean has_license_for_language_genre(long env, int qtype, int lang, String genre);

  static native boolean has_license_for_named_feature(long env, String feature, int lang);
  static native boolean has_license_for_named_feature_genre(long env, String feature, int lang, String genre);

  static native String get_net_string(int id);
  static native int get_net_int(String netName);
  static native String get_nes_string(int nesId);
  static native int get_nes_int (int lp, String nesName);
  static native String getErrorString(int code);
    
  static native String get_program_data_path();
}
