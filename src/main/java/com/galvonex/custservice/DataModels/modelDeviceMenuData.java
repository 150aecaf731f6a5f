/*
 * Holds a key, a list carried as a single string, a message and a string result; isSuccess reads
 * result.
 */
package com.galvonex.custservice.DataModels;

public class modelDeviceMenuData
{
  private String key;
  private String list;
  private String msg;
  private String result;

  public String getKey()
  {
    return this.key;
  }

  public String getList()
  {
    return this.list;
  }

  public String getMsg()
  {
    return this.msg;
  }

  public String getResult()
  {
    return this.result;
  }

  /**
   * Unlike modelDeviceMenu, result here is a String. The method returns true only for exactly "1",
   * and a null result throws NullPointerException.
   */
  public boolean isSuccess()
  {
    return this.result.equals("1");
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public void setList(String list)
  {
    this.list = list;
  }

  public void setMsg(String msg)
  {
    this.msg = msg;
  }

  public void setResult(String result)
  {
    this.result = result;
  }
}
