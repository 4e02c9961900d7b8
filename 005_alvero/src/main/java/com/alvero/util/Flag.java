package com.alvero.util;

/**
 * a flag is a mutable boolean value that can be passed between functions;
 * the function which handed it out can test its state afterwards.
 */
public class Flag
{
   private boolean flag;

   public Flag(boolean flag)
   {
      this.flag = flag;
   }

   public Flag()
   {
      this(false);
   }

   public void setFlag(boolean flag)
   {
      this.flag = flag;
   }

   public boolean getFlag()
   {
      return flag;
   }

   @Override
   public String toString()
   {
      return Boolean.toString(flag);
   }
}
