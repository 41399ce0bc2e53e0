/*
 * Collects named outcomes in four lists, one each for success, fail, error and info, and renders
 * them as an XML-like report. Each recording method wraps its name and description in a record
 * object from a private inner class and appends it to the matching list. isSuccessful and
 * genReport then read those lists. Every public and report method synchronizes on the handler, so
 * records added from several threads are read consistently when the report is built.
 */
package com.evroto.prism.tf;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommandHandler implements CommandHandlerMBean
{
  
  /**
   * Entries are only ever appended, so a handler keeps every outcome recorded over its lifetime.
   */
  private List<Success> _successes = new ArrayList<Success>();
  
  private List<Fail> _fails = new ArrayList<Fail>();
  
  private List<Error> _errors = new ArrayList<Error>();
  
  private List<Info> _infos = new ArrayList<Info>();

  public synchronized void success(String name, String desc)
  {
    _successes.add(new Success(name, desc));
  }

  public synchronized void error(String name, String desc)
  {
    _errors.add(new Error(name, desc));
  }

  public synchronized void fail(String name, String desc)
  {
    _fails.add(new Fail(name, desc));
  }

  public synchronized void info(String name, String desc)
  {
    _infos.add(new Info(name, desc));
  }

  /**
   * Only fails and errors count here: a handler with nothing recorded, or with only successes and
   * infos, reports true.
   */
  public synchronized boolean isSuccessful()
  {
    return _fails.size() == 0 && _errors.size() == 0;
  }

  /**
   * Sections appear in a fixed order (successes, fails, errors, infos), and a section is omitted
   * when its list is empty; with one fail recorded, the output is the report element holding a
   * single fails section with one entry. The date attribute is Date.toString at the moment of the
   * call.
   */
  synchronized String genReport()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<report date=\"" + new Date() + "\">");
    if(_successes.size() > 0)
    {
      buffer.append("  <sucesses>").append("\r\n");
      for(Success s: _successes)
      {
        // Each entry is tab-indented and ended with CRLF, and the name and description are
        // inserted exactly as given.
        buffer.append("\t").append(s.toXML()).append("\r\n");
      }
      buffer.append("  </sucesses>").append("\r\n");
    }
    if(_fails.size() > 0)
    {
      buffer.append("  <fails>").append("\r\n");
      for(Fail f: _fails)
      {
        buffer.append("\t").append(f.toXML()).append("\r\n");
      }
      buffer.append("  </fails>").append("\r\n");
    }
    if(_errors.size() > 0)
    {
      buffer.append("  <errors>").append("\r\n");
      for(Error e: _errors)
      {
        buffer.append("\t").append(e.toXML()).append("\r\n");
      }
      buffer.append("  </errors>").append("\r\n");
    }
    if(_infos.size() > 0)
    {
      buffer.append("  <infomations>").append("\r\n");
      for(Info i: _infos)
      {
        buffer.append("\t").append(i.toXML()).append("\r\n");
      }
      buffer.append("  </infomations>").append("\r\n");
    }
    buffer.append("</report>");
    return buffer.toString();
  }

  private class Success
  {
    private String _name;

    private String _description;

    public Success(String name, String desc)
    {
      _name = name;
      _description = desc;
    }
    
    public String toXML()
    {
      return "<success name=\"" + _name + "\">" + _description + "</success>";
    }
  }

  private class Fail
  {
    private String _name;

    private String _description;

    public Fail(String name, String desc)
    {
      _name = name;
      _description = desc;
    }
    
    public String toXML()
    {
      return "<fail name=\"" + _name + "\">" + _description + "</fail>";
    }
  }

  /**
   * Inside this class the simple name Error means this record type rather than java.lang.Error,
   * which is why the errors list holds these records.
   */
  private class Error
  {
    private String _name;

    private String _description;

    public Error(String name, String desc)
    {
      _name = name;
      _description = desc;
    }
    
    public String toXML()
    {
      return "<error name=\"" + _name + "\">" + _description + "</error>";
    }
  }

  private class Info
  {
    private String _name;

    private String _description;

    public Info(String name, String desc)
    {
      _name = name;
      _description = desc;
    }
    
    public String toXML()
    {
      return "<info name=\"" + _name + "\">" + _description + "</info>";
    }
  }


}
