/*
 * Wraps a modelDeviceMenuData payload with an integer result code and a message.
 */
package com.galvonex.custservice.DataModels;

public class modelDeviceMenu
{
  private modelDeviceMenuData data;
  private String msg;
  private int result;

  public modelDeviceMenuData getData()
  {
    return this.data;
  }

  public String getMsg()
  {
    return this.msg;
  }

  public int getResult()
  {
    return this.result;
  }

  /**
   * Compares the int result with 1, so it cannot throw. An unset result stays 0 and reads as
   * failure.
   */
  public boolean isSuccess()
  {
    return this.result == 1;
  }

  public void setData(modelDeviceMenuData data)
  {
    this.data = data;
  }

  public void setMsg(String msg)
  {
    this.msg = msg;
  }

  public void setResult(int result)
  {
    this.result = result;
  }
}
