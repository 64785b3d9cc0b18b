package com.zalmevo.thumbnailer.raw;

/*
 * used for 64bit Rational function. 
 */
public class Rational64 
{
	protected long _num = 0;
	protected long _deno = 0;
	
	public Rational64(long num,long deno)
	{
		_num = num;
		_deno = deno;
	}
	
	public void SetNum(long num) { _num = num; }
	public void SetDeno(long deno) { _deno = deno; }
	public long GetNum() { return _num; }
	public long GetDeno() { return _deno; }
		
	/**
	 * Returns 0 when _num is 0, so there is no division by zero.
	 */
	public float GetRational()
	{
		float fRet = 0f;
		
		if(_num != 0) fRet = (float)_deno / (float)_num;
		return fRet;
	}
	
	/**
	 * Examples: 1,250 gives "250"; 10,40 gives "4"; 40,10 gives "1/4"; 3,10 gives "10/3". A zero
	 * _deno or _num gives "".
	 */
	public String GetRational_s1()
	{
		String sRet = "";
		
		if(_deno == 0 || _num == 0) return sRet;
		
		if(_num == 1)
		{			
			sRet = String.valueOf(_deno);
			return sRet;
		}
		else
		{
			if(_num <= _deno)
			{
				if(hasRest(_deno,_num)) sRet = String.valueOf(_deno) + "/" + String.valueOf(_num);				
				else 
				{
					long div = _deno / _num;
					sRet = String.valueOf(div);
				}
			}
			else
			{
				if(hasRest(_deno,_num)) sRet = String.valueOf(_deno) + "/" + String.valueOf(_num);
				else
				{
					long div = _num / _deno;
					sRet = "1/" + String.valueOf(div);
				}
			}
		}
			
		return sRet;		
	}
	
	/**
	 * Rounds _deno/_num to one decimal and drops a trailing ".0". For example, 10,28 gives "2.8"
	 * and 20,40 gives "2". A zero _deno or _num gives "-".
	 */
	public String GetRational_s2()
	{
		String sRet = "-";
		
		if(_deno == 0 || _num == 0) return sRet;
		
		if(_num == 1)
		{			
			sRet = String.valueOf(_deno);
			return sRet;
		}
		else
		{			
			float f = (float)_deno / (float)_num;
			sRet = String.valueOf(Math.round(f * 10f) / 10f);						
		}
		
		if(sRet.endsWith(".0")) sRet = sRet.substring(0,sRet.length() - 2);
		
		return sRet;
	}
	
	/**
	 * Compares the float quotient of the larger by the smaller with the integer quotient. For
	 * example, 10 and 3 give 3.33 against 3, so the result is true. A zero deno counts as having a
	 * rest.
	 */
	public static boolean hasRest(long deno,long num)
	{
		if(deno == 0) return true;
		
		if(num > deno)
		{
			float div = (float)num / (float)deno;
			long divl = num / deno;
			if(div != divl) return true;
		}
		else
		{
			float div = (float)deno / (float)num;
			long divl = deno / num;
			if(div != divl) return true;
		}
			
		return false;
	}
}
