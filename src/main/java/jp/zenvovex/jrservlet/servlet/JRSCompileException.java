package jp.zenvovex.jrservlet.servlet;

import java.io.IOException;

/**
 * IOException subtype for failures while compiling the generated report class, whose message
 * usually carries the compiler output.
 */
class JRSCompileException extends IOException {


      /**
       * Constructs a JRSCompileException with null
       * as its error detail message.
       */
      public JRSCompileException() {
           super();
      }

      /**
       * Constructs a JRSCompileException with the specified detail 
       * message. The detail message is a String that describes this 
       * particular exception.
       * @param msg the detail message.
       */
      public JRSCompileException(String msg) {
           super(msg);
      }

}
