/*
 * Tool engine for the native tool studio, evaluated by vip.wuven.nativeapp.NativeToolEngine in a
 * restricted Rhino context (ES6 language level, interpreted). It defines WuvenToolBundle.runJson(
 * toolId, inputJson, entropy), which computes one tool's result from its input and a random
 * 32-bit value and returns {"success":true,"result":…} or {"success":false,"error":…} as JSON.
 *
 * The file holds, in order: lunar-javascript 1.7.7 (Chinese calendar, solar terms, almanac and
 * eight characters) and cnchar 3.2.6 (Pinyin for Chinese names), each wrapped in a function that
 * runs only when a tool needs it; SCRIPT_PAIRS, simplified/traditional character pairs used to
 * show calendar words in traditional script and to read traditional names; then the tools.
 *
 * lunar-javascript (https://github.com/6tail/lunar-javascript), licence:
 * MIT License
 *
 * Copyright (c) 2018 6tail
 *
 * Permission is hereby granted, free of charge, to any person obtaining a copy
 * of this software and associated documentation files (the "Software"), to deal
 * in the Software without restriction, including without limitation the rights
 * to use, copy, modify, merge, publish, distribute, sublicense, and/or sell
 * copies of the Software, and to permit persons to whom the Software is
 * furnished to do so, subject to the following conditions:
 *
 * The above copyright notice and this permission notice shall be included in all
 * copies or substantial portions of the Software.
 *
 * THE SOFTWARE IS PROVIDED "AS IS", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR
 * IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY,
 * FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE
 * AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER
 * LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM,
 * OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE
 * SOFTWARE.
 *
 * cnchar (https://github.com/theajack/cnchar), licence:
 * The MIT License (MIT)
 *
 * Copyright (c) 2017 - present theajack <theajack@qq.com>
 *
 * All rights reserved.
 *
 * Permission is hereby granted, free of charge, to any person obtaining a copy
 * of this software and associated documentation files (the "Software"), to deal
 * in the Software without restriction, including without limitation the rights
 * to use, copy, modify, merge, publish, distribute, sublicense, and/or sell
 * copies of the Software, and to permit persons to whom the Software is
 * furnished to do so, subject to the following conditions:
 *
 * The above copyright notice and this permission notice shall be included in all
 * copies or substantial portions of the Software.
 *
 * THE SOFTWARE IS PROVIDED "AS IS", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR
 * IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY,
 * FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE
 * AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER
 * LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM,
 * OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE
 * SOFTWARE.
 */

// ---- lunar-javascript 1.7.7, unchanged; runs on wuvenLunarJavascript.call(global) ----
function wuvenLunarJavascript() {
;(function(root,factory){
  if (typeof define==='function'&&define.amd){
    define(factory);
  }else if(typeof module!='undefined'&&module.exports){
    module.exports = factory();
  }else{
    var o = factory();
    for(var i in o){
      root[i] = o[i];
    }
  }
})(this,function(){
  var Solar = (function(){
    var _fromDate = function(date){
      return _fromYmdHms(date.getFullYear(),date.getMonth()+1,date.getDate(),date.getHours(),date.getMinutes(),date.getSeconds());
    };
    var _fromJulianDay = function(julianDay){
      var d = Math.floor(julianDay + 0.5);
      var f = julianDay + 0.5 - d;
      var c;

      if (d >= 2299161) {
        c = Math.floor((d - 1867216.25) / 36524.25);
        d += 1 + c - Math.floor(c / 4);
      }
      d += 1524;
      var year = Math.floor((d - 122.1) / 365.25);
      d -= Math.floor(365.25 * year);
      var month = Math.floor(d / 30.601);
      d -= Math.floor(30.601 * month);
      var day = d;
      if (month > 13) {
        month -= 13;
        year -= 4715;
      } else {
        month -= 1;
        year -= 4716;
      }
      f *= 24;
      var hour = Math.floor(f);

      f -= hour;
      f *= 60;
      var minute = Math.floor(f);

      f -= minute;
      f *= 60;
      var second = Math.round(f);
      if(second>59){
        second-=60;
        minute++;
      }
      if(minute>59){
        minute-=60;
        hour++;
      }
      if(hour>23){
        hour-=24;
        day+=1;
      }
      return _fromYmdHms(year,month,day,hour,minute,second);
    };
    var _fromYmdHms = function(y,m,d,hour,minute,second){
      var oy = y;
      var om = m;
      var od = d;
      var oh = hour;
      var oi = minute;
      var os = second;
      y *= 1;
      if(isNaN(y)){
        throw new Error('wrong solar year '+oy);
      }
      m *= 1;
      if(isNaN(m)){
        throw new Error('wrong solar month '+om);
      }
      d *= 1;
      if(isNaN(d)){
        throw new Error('wrong solar day '+od);
      }
      hour *= 1;
      if(isNaN(hour)){
        throw new Error('wrong hour '+oh);
      }
      minute *= 1;
      if(isNaN(minute)){
        throw new Error('wrong minute '+oi);
      }
      second *= 1;
      if(isNaN(second)){
        throw new Error('wrong second '+os);
      }
      if(1582===y && 10===m){
        if(d>4&&d<15){
          throw new Error('wrong solar year '+y+' month '+m+' day '+d);
        }
      }
      if(m<1||m>12){
        throw new Error('wrong month ' + m);
      }
      if(d<1||d>31){
        throw new Error('wrong day ' + d);
      }
      if(hour<0||hour>23){
        throw new Error('wrong hour '+hour);
      }
      if(minute<0||minute>59){
        throw new Error('wrong minute '+minute);
      }
      if(second<0||second>59){
        throw new Error('wrong second '+second);
      }
      return {
        _p:{
          year:y,
          month:m,
          day:d,
          hour:hour,
          minute:minute,
          second:second
        },
        subtract:function(solar){
          return SolarUtil.getDaysBetween(solar.getYear(), solar.getMonth(), solar.getDay(), this._p.year, this._p.month, this._p.day);
        },
        subtractMinute:function(solar){
          var days = this.subtract(solar);
          var cm = this._p.hour * 60 + this._p.minute;
          var sm = solar.getHour() * 60 + solar.getMinute();
          var m = cm - sm;
          if (m < 0) {
            m += 1440;
            days--;
          }
          m += days * 1440;
          return m;
        },
        isAfter: function(solar) {
          if (this._p.year > solar.getYear()) {
            return true;
          }
          if (this._p.year < solar.getYear()) {
            return false;
          }
          if (this._p.month > solar.getMonth()) {
            return true;
          }
          if (this._p.month < solar.getMonth()) {
            return false;
          }
          if (this._p.day > solar.getDay()) {
            return true;
          }
          if (this._p.day < solar.getDay()) {
            return false;
          }
          if (this._p.hour > solar.getHour()) {
            return true;
          }
          if (this._p.hour < solar.getHour()) {
            return false;
          }
          if (this._p.minute > solar.getMinute()) {
            return true;
          }
          if (this._p.minute < solar.getMinute()) {
            return false;
          }
          return this._p.second > solar.getSecond();
        },
        isBefore: function(solar) {
          if (this._p.year > solar.getYear()) {
            return false;
          }
          if (this._p.year < solar.getYear()) {
            return true;
          }
          if (this._p.month > solar.getMonth()) {
            return false;
          }
          if (this._p.month < solar.getMonth()) {
            return true;
          }
          if (this._p.day > solar.getDay()) {
            return false;
          }
          if (this._p.day < solar.getDay()) {
            return true;
          }
          if (this._p.hour > solar.getHour()) {
            return false;
          }
          if (this._p.hour < solar.getHour()) {
            return true;
          }
          if (this._p.minute > solar.getMinute()) {
            return false;
          }
          if (this._p.minute < solar.getMinute()) {
            return true;
          }
          return this._p.second < solar.getSecond();
        },
        getYear:function(){
          return this._p.year;
        },
        getMonth:function(){
          return this._p.month;
        },
        getDay:function(){
          return this._p.day;
        },
        getHour:function(){
          return this._p.hour;
        },
        getMinute:function(){
          return this._p.minute;
        },
        getSecond:function(){
          return this._p.second;
        },
        getWeek:function(){
          return (Math.floor(this.getJulianDay() + 0.5) + 7000001) % 7;
        },
        getWeekInChinese:function(){
          return SolarUtil.WEEK[this.getWeek()];
        },
        /**
         * 获取当天的阳历周
         * @param start 星期几作为一周的开始，1234560分别代表星期一至星期天
         */
        getSolarWeek:function(start){
          return SolarWeek.fromYmd(this._p.year, this._p.month, this._p.day, start);
        },
        isLeapYear:function(){
          return SolarUtil.isLeapYear(this._p.year);
        },
        getFestivals:function(){
          var l = [];
          var f = SolarUtil.FESTIVAL[this._p.month+'-'+this._p.day];
          if(f){
            l.push(f);
          }
          var weeks = Math.ceil(this._p.day/7);
          var week = this.getWeek();
          f = SolarUtil.WEEK_FESTIVAL[this._p.month+'-'+weeks+'-'+week];
          if(f){
            l.push(f);
          }
          if (this._p.day + 7 > SolarUtil.getDaysOfMonth(this._p.year, this._p.month)) {
            f = SolarUtil.WEEK_FESTIVAL[this._p.month + '-0-' + week];
            if (f) {
              l.push(f);
            }
          }
          return l;
        },
        getOtherFestivals:function(){
          var l=[];
          var fs=SolarUtil.OTHER_FESTIVAL[this._p.month+'-'+this._p.day];
          if(fs){
            l=l.concat(fs);
          }
          return l;
        },
        getXingzuo:function(){
          return this.getXingZuo();
        },
        getXingZuo:function(){
          var index = 11;
          var y = this._p.month*100+this._p.day;
          if (y >= 321 && y <= 419) {
            index = 0;
          } else if (y >= 420 && y <= 520) {
            index = 1;
          } else if (y >= 521 && y <= 621) {
            index = 2;
          } else if (y >= 622 && y <= 722) {
            index = 3;
          } else if (y >= 723 && y <= 822) {
            index = 4;
          } else if (y >= 823 && y <= 922) {
            index = 5;
          } else if (y >= 923 && y <= 1023) {
            index = 6;
          } else if (y >= 1024 && y <= 1122) {
            index = 7;
          } else if (y >= 1123 && y <= 1221) {
            index = 8;
          } else if (y >= 1222 || y <= 119) {
            index = 9;
          } else if (y <= 218) {
            index = 10;
          }
          return SolarUtil.XINGZUO[index];
        },
        toYmd:function(){
          var m = this._p.month;
          var d = this._p.day;
          var y = this._p.year + '';
          while (y.length < 4) {
            y = '0' + y;
          }
          return [y,(m<10?'0':'')+m,(d<10?'0':'')+d].join('-');
        },
        toYmdHms:function(){
          return this.toYmd()+' '+[(this._p.hour<10?'0':'')+this._p.hour,(this._p.minute<10?'0':'')+this._p.minute,(this._p.second<10?'0':'')+this._p.second].join(':');
        },
        toString:function(){
          return this.toYmd();
        },
        toFullString:function(){
          var s = this.toYmdHms();
          if(this.isLeapYear()){
            s += ' 闰年';
          }
          s += ' 星期'+this.getWeekInChinese();
          var festivals = this.getFestivals();
          for(var i=0,j=festivals.length;i<j;i++){
            s += ' ('+festivals[i]+')';
          }
          s += ' '+this.getXingZuo()+'座';
          return s;
        },
        nextYear:function(years){
          var oy = years;
          years *= 1;
          if (isNaN(years)) {
            throw new Error('wrong years ' + oy);
          }
          var y = this._p.year + years;
          var m = this._p.month;
          var d = this._p.day;
          if (1582 === y && 10 === m) {
            if (d > 4 && d < 15) {
              d += 10;
            }
          } else if (2 === m) {
            if (d > 28) {
              if (!SolarUtil.isLeapYear(y)) {
                d = 28;
              }
            }
          }
          return _fromYmdHms(y, m, d, this._p.hour, this._p.minute, this._p.second);
        },
        nextMonth:function(months){
          var om = months;
          months *= 1;
          if (isNaN(months)) {
            throw new Error('wrong months ' + om);
          }
          var month = SolarMonth.fromYm(this._p.year, this._p.month).next(months);
          var y = month.getYear();
          var m = month.getMonth();
          var d = this._p.day;
          if (1582 === y && 10 === m) {
            if (d > 4 && d < 15) {
              d += 10;
            }
          } else {
            var maxDay = SolarUtil.getDaysOfMonth(y, m);
            if (d > maxDay) {
              d = maxDay;
            }
          }
          return _fromYmdHms(y, m, d, this._p.hour, this._p.minute, this._p.second);
        },
        nextDay:function(days){
          var od = days;
          days *= 1;
          if (isNaN(days)) {
            throw new Error('wrong days ' + od);
          }
          var y = this._p.year;
          var m = this._p.month;
          var d = this._p.day;
          if (1582 === y && 10 === m) {
            if (d > 4) {
              d -= 10
            }
          }
          if (days > 0) {
            d += days;
            var daysInMonth = SolarUtil.getDaysOfMonth(y, m);
            while (d > daysInMonth) {
              d -= daysInMonth;
              m++;
              if (m > 12) {
                m = 1;
                y++;
              }
              daysInMonth = SolarUtil.getDaysOfMonth(y, m);
            }
          } else if (days < 0) {
            while (d + days <= 0) {
              m--;
              if (m < 1) {
                m = 12;
                y--;
              }
              d += SolarUtil.getDaysOfMonth(y, m);
            }
            d += days;
          }
          if (1582 === y && 10 === m) {
            if (d > 4) {
              d += 10;
            }
          }
          return _fromYmdHms(y, m, d, this._p.hour, this._p.minute, this._p.second);
        },
        nextWorkday:function(days){
          var od = days;
          days *= 1;
          if (isNaN(days)) {
            throw new Error('wrong days ' + od);
          }
          var solar = _fromYmdHms(this._p.year, this._p.month, this._p.day, this._p.hour, this._p.minute, this._p.second);
          if (days !== 0) {
            var rest = Math.abs(days);
            var add = days < 1 ? -1 : 1;
            while (rest > 0) {
              solar = solar.next(add);
              var work = true;
              var holiday = HolidayUtil.getHoliday(solar.getYear(), solar.getMonth(), solar.getDay());
              if (!holiday) {
                var week = solar.getWeek();
                if (0 === week || 6 === week) {
                  work = false;
                }
              } else {
                work = holiday.isWork();
              }
              if (work) {
                rest -= 1;
              }
            }
          }
          return solar;
        },
        next:function(days, onlyWorkday){
          if (onlyWorkday) {
            return this.nextWorkday(days);
          }
          return this.nextDay(days);
        },
        nextHour:function(hours){
          var oh = hours;
          hours *= 1;
          if (isNaN(hours)) {
            throw new Error('wrong hours ' + oh);
          }
          var h = this._p.hour + hours;
          var n = h < 0 ? -1 : 1;
          var hour = Math.abs(h);
          var days = Math.floor(hour / 24) * n;
          hour = (hour % 24) * n;
          if (hour < 0) {
            hour += 24;
            days--;
          }
          var solar = this.next(days);
          return _fromYmdHms(solar.getYear(), solar.getMonth(), solar.getDay(), hour, solar.getMinute(), solar.getSecond());
        },
        getLunar:function(){
          return Lunar.fromSolar(this);
        },
        getJulianDay:function(){
          var y = this._p.year;
          var m = this._p.month;
          var d = this._p.day + ((this._p.second / 60 + this._p.minute) / 60 + this._p.hour) / 24;
          var n = 0;
          var g = false;
          if (y * 372 + m * 31 + Math.floor(d) >= 588829) {
            g = true;
          }
          if (m <= 2) {
            m += 12;
            y--;
          }
          if (g) {
            n = Math.floor(y / 100);
            n = 2 - n + Math.floor(n / 4);
          }
          return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + n - 1524.5;
        },
        getSalaryRate:function(){
          // 元旦节
          if (this._p.month === 1 && this._p.day === 1) {
            return 3;
          }
          // 劳动节
          if (this._p.month === 5 && this._p.day === 1) {
            return 3;
          }
          // 国庆
          if (this._p.month === 10 && this._p.day >= 1 && this._p.day <= 3) {
            return 3;
          }
          var lunar = this.getLunar();
          // 春节
          if (lunar.getMonth() === 1 && lunar.getDay() >= 1 && lunar.getDay() <= 3) {
            return 3;
          }
          // 端午
          if (lunar.getMonth() === 5 && lunar.getDay() === 5) {
            return 3;
          }
          // 中秋
          if (lunar.getMonth() === 8 && lunar.getDay() === 15) {
            return 3;
          }
          // 清明
          if ('清明' === lunar.getJieQi()) {
            return 3;
          }
          var holiday = HolidayUtil.getHoliday(this._p.year, this._p.month, this._p.day);
          if (holiday) {
            // 法定假日非上班
            if (!holiday.isWork()) {
              return 2;
            }
          } else {
            // 周末
            var week = this.getWeek();
            if (week === 6 || week === 0) {
              return 2;
            }
          }
          // 工作日
          return 1;
        }
      };
    };
    var _fromBaZi=function(yearGanZhi,monthGanZhi,dayGanZhi,timeGanZhi,sect,baseYear){
      sect *= 1;
      if(isNaN(sect)){
        sect = 2;
      }
      if (1 !== sect) {
        sect = 2;
      }
      baseYear *= 1;
      if(isNaN(baseYear)){
        baseYear = 1900;
      }
      var l = [];
      // 月地支距寅月的偏移值
      var m = LunarUtil.index(monthGanZhi.substring(1), LunarUtil.ZHI, -1) - 2;
      if (m < 0) {
        m += 12;
      }
      // 月天干要一致
      if (((LunarUtil.index(yearGanZhi.substring(0, 1), LunarUtil.GAN, -1) + 1) * 2 + m) % 10 !== LunarUtil.index(monthGanZhi.substring(0,1), LunarUtil.GAN, -1)) {
        return l;
      }
      // 1年的立春是辛酉，序号57
      var y = LunarUtil.getJiaZiIndex(yearGanZhi) - 57;
      if (y < 0) {
        y += 60;
      }
      y++;
      // 节令偏移值
      m *= 2;
      // 时辰地支转时刻，子时按零点算
      var h = LunarUtil.index(timeGanZhi.substring(1), LunarUtil.ZHI, -1) * 2;
      var hours = [h];
      if (0 === h && 2 === sect) {
        hours = [0, 23];
      }
      var startYear = baseYear - 1;

      // 结束年
      var endYear = new Date().getFullYear();

      while (y <= endYear) {
        if (y >= startYear) {
          // 立春为寅月的开始
          var jieQiLunar = Lunar.fromYmd(y, 1, 1);
          var jieQiList = jieQiLunar.getJieQiList();
          var jieQiTable = jieQiLunar.getJieQiTable();
          // 节令推移，年干支和月干支就都匹配上了
          var solarTime = jieQiTable[jieQiList[4 + m]];
          if (solarTime.getYear() >= baseYear) {
            // 日干支和节令干支的偏移值
            var d = LunarUtil.getJiaZiIndex(dayGanZhi) - LunarUtil.getJiaZiIndex(solarTime.getLunar().getDayInGanZhiExact2());
            if (d < 0) {
              d += 60;
            }
            if (d > 0) {
              // 从节令推移天数
              solarTime = solarTime.next(d);
            }
            for (var i = 0, j = hours.length; i < j; i++) {
              var hour = hours[i];
              var mi = 0;
              var s = 0;
              if (d === 0 && hour === solarTime.getHour()) {
                // 如果正好是节令当天，且小时和节令的小时数相等的极端情况，把分钟和秒钟带上
                mi = solarTime.getMinute();
                s = solarTime.getSecond();
              }
              // 验证一下
              var solar = Solar.fromYmdHms(solarTime.getYear(), solarTime.getMonth(), solarTime.getDay(), hour, mi, s);
              if (d === 30) {
                solar = solar.nextHour(-1);
              }
              var lunar = solar.getLunar();
              var dgz = (2 === sect) ? lunar.getDayInGanZhiExact2() : lunar.getDayInGanZhiExact();
              if (lunar.getYearInGanZhiExact() === yearGanZhi && lunar.getMonthInGanZhiExact() === monthGanZhi && dgz === dayGanZhi && lunar.getTimeInGanZhi() === timeGanZhi) {
                l.push(solar);
              }
            }
          }
        }
        y += 60;
      }
      return l;
    };
    return {
      J2000:2451545,
      fromYmd:function(y,m,d){return _fromYmdHms(y,m,d,0,0,0);},
      fromYmdHms:function(y,m,d,hour,minute,second){return _fromYmdHms(y,m,d,hour,minute,second);},
      fromDate:function(date){return _fromDate(date);},
      fromJulianDay:function(julianDay){return _fromJulianDay(julianDay);},
      fromBaZi:function(yearGanZhi,monthGanZhi,dayGanZhi,timeGanZhi,sect,baseYear){return _fromBaZi(yearGanZhi,monthGanZhi,dayGanZhi,timeGanZhi,sect,baseYear);}
    };
  })();
  var Lunar = (function(){
    var _computeJieQi = function(o,ly) {
      o['jieQiList'] = [];
      o['jieQi'] = {};
      var julianDays = ly.getJieQiJulianDays();
      for (var i = 0, j = LunarUtil.JIE_QI_IN_USE.length; i < j; i++) {
        var key = LunarUtil.JIE_QI_IN_USE[i];
        o['jieQiList'].push(key);
        o['jieQi'][key] = Solar.fromJulianDay(julianDays[i]);
      }
    };
    var _computeYear = function(o,solar,year){
      //以正月初一开始
      var offset = year - 4;
      var yearGanIndex = offset % 10;
      var yearZhiIndex = offset % 12;

      if (yearGanIndex < 0) {
        yearGanIndex += 10;
      }

      if (yearZhiIndex < 0) {
        yearZhiIndex += 12;
      }

      //以立春作为新一年的开始的干支纪年
      var g = yearGanIndex;
      var z = yearZhiIndex;

      //精确的干支纪年，以立春交接时刻为准
      var gExact = yearGanIndex;
      var zExact = yearZhiIndex;

      var solarYear = solar.getYear();
      var solarYmd = solar.toYmd();
      var solarYmdHms = solar.toYmdHms();

      //获取立春的阳历时刻
      var liChun = o['jieQi'][I18n.getMessage('jq.liChun')];
      if (liChun.getYear() !== solarYear) {
        liChun = o['jieQi']['LI_CHUN'];
      }
      var liChunYmd = liChun.toYmd();
      var liChunYmdHms = liChun.toYmdHms();

      //阳历和阴历年份相同代表正月初一及以后
      if(year===solarYear){
        //立春日期判断
        if(solarYmd<liChunYmd) {
          g--;
          z--;
        }
        //立春交接时刻判断
        if(solarYmdHms<liChunYmdHms) {
          gExact--;
          zExact--;
        }
      }else if (year < solarYear){
        if(solarYmd>=liChunYmd) {
          g++;
          z++;
        }
        if(solarYmdHms>=liChunYmdHms) {
          gExact++;
          zExact++;
        }
      }

      o['yearGanIndex'] = yearGanIndex;
      o['yearZhiIndex'] = yearZhiIndex;
      o['yearGanIndexByLiChun'] = (g<0?g+10:g)%10;
      o['yearZhiIndexByLiChun'] = (z<0?z+12:z)%12;
      o['yearGanIndexExact'] = (gExact<0?gExact+10:gExact)%10;
      o['yearZhiIndexExact'] = (zExact<0?zExact+12:zExact)%12;
    };
    var _computeMonth = function(o,solar){
      var start = null;
      var i;
      var end;
      var size = LunarUtil.JIE_QI_IN_USE.length;

      //序号：大雪以前-3，大雪到小寒之间-2，小寒到立春之间-1，立春之后0
      var index = -3;
      for(i=0;i<size;i+=2){
        end = o.jieQi[LunarUtil.JIE_QI_IN_USE[i]];
        var ymd = solar.toYmd();
        var symd = null==start?ymd:start.toYmd();
        if(ymd>=symd&&ymd<end.toYmd()){
          break;
        }
        start = end;
        index++;
      }
      var offset = (((o.yearGanIndexByLiChun+(index<0?1:0)) % 5 + 1) * 2) % 10;
      o['monthGanIndex'] = ((index<0?index+10:index) + offset) % 10;
      o['monthZhiIndex'] = ((index<0?index+12:index) + LunarUtil.BASE_MONTH_ZHI_INDEX) % 12;

      start = null;
      index = -3;
      for(i=0;i<size;i+=2){
        end = o.jieQi[LunarUtil.JIE_QI_IN_USE[i]];
        var time = solar.toYmdHms();
        var stime = null==start?time:start.toYmdHms();
        if(time>=stime&&time<end.toYmdHms()){
          break;
        }
        start = end;
        index++;
      }
      offset = (((o.yearGanIndexExact+(index<0?1:0)) % 5 + 1) * 2) % 10;
      o['monthGanIndexExact'] = ((index<0?index+10:index) + offset) % 10;
      o['monthZhiIndexExact'] = ((index<0?index+12:index) + LunarUtil.BASE_MONTH_ZHI_INDEX) % 12;
    };
    var _computeDay = function(o,solar,hour,minute){
      var noon = Solar.fromYmdHms(solar.getYear(), solar.getMonth(), solar.getDay(), 12, 0, 0);
      var offset = Math.floor(noon.getJulianDay()) - 11;
      var dayGanIndex = offset % 10;
      var dayZhiIndex = offset % 12;

      o['dayGanIndex'] = dayGanIndex;
      o['dayZhiIndex'] = dayZhiIndex;
      var dayGanExact = dayGanIndex;
      var dayZhiExact = dayZhiIndex;
      o['dayGanIndexExact2'] = dayGanExact;
      o['dayZhiIndexExact2'] = dayZhiExact;
      var hm = (hour<10?'0':'')+hour+':'+(minute<10?'0':'')+minute;
      if(hm>='23:00'&&hm<='23:59'){
        dayGanExact++;
        if(dayGanExact>=10){
          dayGanExact -= 10;
        }
        dayZhiExact++;
        if(dayZhiExact>=12){
          dayZhiExact -= 12;
        }
      }
      o['dayGanIndexExact'] = dayGanExact;
      o['dayZhiIndexExact'] = dayZhiExact;
    };
    var _computeTime = function(o,hour,minute){
      var timeZhiIndex = LunarUtil.getTimeZhiIndex((hour<10?'0':'')+hour+':'+(minute<10?'0':'')+minute);
      o['timeZhiIndex'] = timeZhiIndex;
      o['timeGanIndex'] = (o['dayGanIndexExact']%5*2+timeZhiIndex)%10;
    };
    var _computeWeek = function(o,solar){
      o['weekIndex'] = solar.getWeek();
    };
    var _compute = function(year,hour,minute,second,solar,ly){
      var o = {};
      _computeJieQi(o, ly);
      _computeYear(o, solar, year);
      _computeMonth(o, solar);
      _computeDay(o, solar, hour, minute);
      _computeTime(o, hour, minute);
      _computeWeek(o, solar);
      return o;
    };
    var _fromSolar = function(solar){
      var lunarYear = 0;
      var lunarMonth = 0;
      var lunarDay = 0;
      var ly = LunarYear.fromYear(solar.getYear());
      var lms = ly.getMonths();
      for (var i = 0, j = lms.length; i < j; i++) {
        var m = lms[i];
        var days = solar.subtract(Solar.fromJulianDay(m.getFirstJulianDay()));
        if (days < m.getDayCount()) {
          lunarYear = m.getYear();
          lunarMonth = m.getMonth();
          lunarDay = days + 1;
          break;
        }
      }
      return _new(lunarYear, lunarMonth, lunarDay, solar.getHour(), solar.getMinute(), solar.getSecond(), solar, ly);
    };
    var _fromDate = function(date){
      return _fromSolar(Solar.fromDate(date));
    };
    var _fromYmdHms = function(lunarYear,lunarMonth,lunarDay,hour,minute,second) {
      var oy = lunarYear;
      var om = lunarMonth;
      var od = lunarDay;
      var oh = hour;
      var oi = minute;
      var os = second;
      lunarYear *= 1;
      if(isNaN(lunarYear)){
        throw new Error('wrong lunar year '+oy);
      }
      lunarMonth *= 1;
      if(isNaN(lunarMonth)){
        throw new Error('wrong lunar month '+om);
      }
      lunarDay *= 1;
      if(isNaN(lunarDay)){
        throw new Error('wrong lunar day '+od);
      }
      hour *= 1;
      if(isNaN(hour)){
        throw new Error('wrong hour '+oh);
      }
      minute *= 1;
      if(isNaN(minute)){
        throw new Error('wrong minute '+oi);
      }
      second *= 1;
      if(isNaN(second)){
        throw new Error('wrong second '+os);
      }
      if(hour<0||hour>23){
        throw new Error('wrong hour '+hour);
      }
      if(minute<0||minute>59){
        throw new Error('wrong minute '+minute);
      }
      if(second<0||second>59){
        throw new Error('wrong second '+second);
      }
      var y = LunarYear.fromYear(lunarYear);
      var m = y.getMonth(lunarMonth);
      if (null == m) {
        throw new Error('wrong lunar year '+lunarYear+' month '+lunarMonth);
      }
      if (lunarDay < 1) {
        throw new Error('lunar day must bigger than 0');
      }
      var days = m.getDayCount();
      if (lunarDay > days) {
        throw new Error('only '+days+' days in lunar year '+lunarYear+' month '+lunarMonth);
      }
      var noon = Solar.fromJulianDay(m.getFirstJulianDay() + lunarDay - 1);
      var solar = Solar.fromYmdHms(noon.getYear(), noon.getMonth(), noon.getDay(), hour, minute, second);
      if (noon.getYear() !== lunarYear) {
        y = LunarYear.fromYear(noon.getYear());
      }
      return _new(lunarYear, lunarMonth, lunarDay, hour, minute, second, solar, y);
    };
    var _new = function(year,month,day,hour,minute,second,solar,ly){
      var gz = _compute(year,hour,minute,second,solar,ly);
      return {
        _p:{
          lang: I18n.getLanguage(),
          year:year,
          month:month,
          day:day,
          hour:hour,
          minute:minute,
          second:second,
          timeGanIndex:gz.timeGanIndex,
          timeZhiIndex:gz.timeZhiIndex,
          dayGanIndex:gz.dayGanIndex,
          dayZhiIndex:gz.dayZhiIndex,
          dayGanIndexExact:gz.dayGanIndexExact,
          dayZhiIndexExact:gz.dayZhiIndexExact,
          dayGanIndexExact2:gz.dayGanIndexExact2,
          dayZhiIndexExact2:gz.dayZhiIndexExact2,
          monthGanIndex:gz.monthGanIndex,
          monthZhiIndex:gz.monthZhiIndex,
          monthGanIndexExact:gz.monthGanIndexExact,
          monthZhiIndexExact:gz.monthZhiIndexExact,
          yearGanIndex:gz.yearGanIndex,
          yearZhiIndex:gz.yearZhiIndex,
          yearGanIndexByLiChun:gz.yearGanIndexByLiChun,
          yearZhiIndexByLiChun:gz.yearZhiIndexByLiChun,
          yearGanIndexExact:gz.yearGanIndexExact,
          yearZhiIndexExact:gz.yearZhiIndexExact,
          weekIndex:gz.weekIndex,
          jieQi:gz.jieQi,
          jieQiList:gz.jieQiList,
          solar:solar,
          eightChar:null
        },
        getYear:function(){return this._p.year;},
        getMonth:function(){return this._p.month;},
        getDay:function(){return this._p.day;},
        getHour:function(){return this._p.hour;},
        getMinute:function(){return this._p.minute;},
        getSecond:function(){return this._p.second;},
        getTimeGanIndex:function(){return this._p.timeGanIndex;},
        getTimeZhiIndex:function(){return this._p.timeZhiIndex;},
        getDayGanIndex:function(){return this._p.dayGanIndex;},
        getDayGanIndexExact:function(){return this._p.dayGanIndexExact;},
        getDayGanIndexExact2:function(){return this._p.dayGanIndexExact2;},
        getDayZhiIndex:function(){return this._p.dayZhiIndex;},
        getDayZhiIndexExact:function(){return this._p.dayZhiIndexExact;},
        getDayZhiIndexExact2:function(){return this._p.dayZhiIndexExact2;},
        getMonthGanIndex:function(){return this._p.monthGanIndex;},
        getMonthGanIndexExact:function(){return this._p.monthGanIndexExact;},
        getMonthZhiIndex:function(){return this._p.monthZhiIndex;},
        getMonthZhiIndexExact:function(){return this._p.monthZhiIndexExact;},
        getYearGanIndex:function(){return this._p.yearGanIndex;},
        getYearGanIndexByLiChun:function(){return this._p.yearGanIndexByLiChun;},
        getYearGanIndexExact:function(){return this._p.yearGanIndexExact;},
        getYearZhiIndex:function(){return this._p.yearZhiIndex;},
        getYearZhiIndexByLiChun:function(){return this._p.yearZhiIndexByLiChun;},
        getYearZhiIndexExact:function(){return this._p.yearZhiIndexExact;},
        getGan:function(){return this.getYearGan();},
        getZhi:function(){return this.getYearZhi();},
        getYearGan:function(){return LunarUtil.GAN[this._p.yearGanIndex+1];},
        getYearGanByLiChun:function(){return LunarUtil.GAN[this._p.yearGanIndexByLiChun+1];},
        getYearGanExact:function(){return LunarUtil.GAN[this._p.yearGanIndexExact+1];},
        getYearZhi:function(){return LunarUtil.ZHI[this._p.yearZhiIndex+1];},
        getYearZhiByLiChun:function(){return LunarUtil.ZHI[this._p.yearZhiIndexByLiChun+1];},
        getYearZhiExact:function(){return LunarUtil.ZHI[this._p.yearZhiIndexExact+1];},
        getYearInGanZhi:function(){return this.getYearGan()+this.getYearZhi();},
        getYearInGanZhiByLiChun:function(){return this.getYearGanByLiChun()+this.getYearZhiByLiChun();},
        getYearInGanZhiExact:function(){return this.getYearGanExact()+this.getYearZhiExact();},
        getMonthGan:function(){return LunarUtil.GAN[this._p.monthGanIndex+1];},
        getMonthGanExact:function(){return LunarUtil.GAN[this._p.monthGanIndexExact+1];},
        getMonthZhi:function(){return LunarUtil.ZHI[this._p.monthZhiIndex+1];},
        getMonthZhiExact:function(){return LunarUtil.ZHI[this._p.monthZhiIndexExact+1];},
        getMonthInGanZhi:function(){return this.getMonthGan()+this.getMonthZhi();},
        getMonthInGanZhiExact:function(){return this.getMonthGanExact()+this.getMonthZhiExact();},
        getDayGan:function(){return LunarUtil.GAN[this._p.dayGanIndex+1];},
        getDayGanExact:function(){return LunarUtil.GAN[this._p.dayGanIndexExact+1];},
        getDayGanExact2:function(){return LunarUtil.GAN[this._p.dayGanIndexExact2+1];},
        getDayZhi:function(){return LunarUtil.ZHI[this._p.dayZhiIndex+1];},
        getDayZhiExact:function(){return LunarUtil.ZHI[this._p.dayZhiIndexExact+1];},
        getDayZhiExact2:function(){return LunarUtil.ZHI[this._p.dayZhiIndexExact2+1];},
        getDayInGanZhi:function(){return this.getDayGan()+this.getDayZhi();},
        getDayInGanZhiExact:function(){return this.getDayGanExact()+this.getDayZhiExact();},
        getDayInGanZhiExact2:function(){return this.getDayGanExact2()+this.getDayZhiExact2();},
        getTimeGan:function(){return LunarUtil.GAN[this._p.timeGanIndex+1];},
        getTimeZhi:function(){return LunarUtil.ZHI[this._p.timeZhiIndex+1];},
        getTimeInGanZhi:function(){return this.getTimeGan()+this.getTimeZhi();},
        getShengxiao:function(){return this.getYearShengXiao();},
        getYearShengXiao:function(){return LunarUtil.SHENGXIAO[this._p.yearZhiIndex+1];},
        getYearShengXiaoByLiChun:function(){return LunarUtil.SHENGXIAO[this._p.yearZhiIndexByLiChun+1];},
        getYearShengXiaoExact:function(){return LunarUtil.SHENGXIAO[this._p.yearZhiIndexExact+1];},
        getMonthShengXiao:function(){return LunarUtil.SHENGXIAO[this._p.monthZhiIndex+1];},
        getMonthShengXiaoExact:function(){return LunarUtil.SHENGXIAO[this._p.monthZhiIndexExact+1];},
        getDayShengXiao:function(){return LunarUtil.SHENGXIAO[this._p.dayZhiIndex+1];},
        getTimeShengXiao:function(){return LunarUtil.SHENGXIAO[this._p.timeZhiIndex+1];},
        getYearInChinese:function(){
          var y = this._p.year+'';
          var s = '';
          var zero = '0'.charCodeAt(0);
          for(var i=0,j=y.length;i<j;i++){
            s+=LunarUtil.NUMBER[y.charCodeAt(i)-zero];
          }
          return s;
        },
        getMonthInChinese:function(){
          var month = this._p.month;
          return (month<0?'闰':'')+LunarUtil.MONTH[Math.abs(month)];
        },
        getDayInChinese:function(){
          return LunarUtil.DAY[this._p.day];
        },
        getPengZuGan:function(){
          return LunarUtil.PENGZU_GAN[this._p.dayGanIndex+1];
        },
        getPengZuZhi:function(){
          return LunarUtil.PENGZU_ZHI[this._p.dayZhiIndex+1];
        },
        getPositionXi:function(){
          return this.getDayPositionXi();
        },
        getPositionXiDesc:function(){
          return this.getDayPositionXiDesc();
        },
        getPositionYangGui:function(){
          return this.getDayPositionYangGui();
        },
        getPositionYangGuiDesc:function(){
          return this.getDayPositionYangGuiDesc();
        },
        getPositionYinGui:function(){
          return this.getDayPositionYinGui();
        },
        getPositionYinGuiDesc:function(){
          return this.getDayPositionYinGuiDesc();
        },
        getPositionFu:function(){
          return this.getDayPositionFu();
        },
        getPositionFuDesc:function(){
          return this.getDayPositionFuDesc();
        },
        getPositionCai:function(){
          return this.getDayPositionCai();
        },
        getPositionCaiDesc:function(){
          return this.getDayPositionCaiDesc();
        },
        getDayPositionXi:function(){
          return LunarUtil.POSITION_XI[this._p.dayGanIndex+1];
        },
        getDayPositionXiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getDayPositionXi()];
        },
        getDayPositionYangGui:function(){
          return LunarUtil.POSITION_YANG_GUI[this._p.dayGanIndex+1];
        },
        getDayPositionYangGuiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getDayPositionYangGui()];
        },
        getDayPositionYinGui:function(){
          return LunarUtil.POSITION_YIN_GUI[this._p.dayGanIndex+1];
        },
        getDayPositionYinGuiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getDayPositionYinGui()];
        },
        getDayPositionFu:function(sect){
          return (1===sect?LunarUtil.POSITION_FU:LunarUtil.POSITION_FU_2)[this._p.dayGanIndex+1];
        },
        getDayPositionFuDesc:function(sect){
          return LunarUtil.POSITION_DESC[this.getDayPositionFu(sect)];
        },
        getDayPositionCai:function(){
          return LunarUtil.POSITION_CAI[this._p.dayGanIndex+1];
        },
        getDayPositionCaiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getDayPositionCai()];
        },
        getTimePositionXi:function(){
          return LunarUtil.POSITION_XI[this._p.timeGanIndex+1];
        },
        getTimePositionXiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getTimePositionXi()];
        },
        getTimePositionYangGui:function(){
          return LunarUtil.POSITION_YANG_GUI[this._p.timeGanIndex+1];
        },
        getTimePositionYangGuiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getTimePositionYangGui()];
        },
        getTimePositionYinGui:function(){
          return LunarUtil.POSITION_YIN_GUI[this._p.timeGanIndex+1];
        },
        getTimePositionYinGuiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getTimePositionYinGui()];
        },
        getTimePositionFu:function(sect){
          return (1===sect?LunarUtil.POSITION_FU:LunarUtil.POSITION_FU_2)[this._p.timeGanIndex+1];
        },
        getTimePositionFuDesc:function(sect){
          return LunarUtil.POSITION_DESC[this.getTimePositionFu(sect)];
        },
        getTimePositionCai:function(){
          return LunarUtil.POSITION_CAI[this._p.timeGanIndex+1];
        },
        getTimePositionCaiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getTimePositionCai()];
        },
        getDayPositionTaiSui:function(sect){
          var dayInGanZhi;
          var yearZhiIndex;
          switch (sect) {
            case 1:
              dayInGanZhi = this.getDayInGanZhi();
              yearZhiIndex = this._p.yearZhiIndex;
              break;
            case 3:
              dayInGanZhi = this.getDayInGanZhi();
              yearZhiIndex = this._p.yearZhiIndexExact;
              break;
            default:
              dayInGanZhi = this.getDayInGanZhiExact2();
              yearZhiIndex = this._p.yearZhiIndexByLiChun;
          }
          var p;
          if ([I18n.getMessage('jz.jiaZi'), I18n.getMessage('jz.yiChou'), I18n.getMessage('jz.bingYin'), I18n.getMessage('jz.dingMao'), I18n.getMessage('jz.wuChen'), I18n.getMessage('jz.jiSi')].join(',').indexOf(dayInGanZhi) > -1) {
            p = I18n.getMessage('bg.zhen');
          } else if ([I18n.getMessage('jz.bingZi'), I18n.getMessage('jz.dingChou'), I18n.getMessage('jz.wuYin'), I18n.getMessage('jz.jiMao'), I18n.getMessage('jz.gengChen'), I18n.getMessage('jz.xinSi')].join(',').indexOf(dayInGanZhi) > -1) {
            p = I18n.getMessage('bg.li');
          } else if ([I18n.getMessage('jz.wuZi'), I18n.getMessage('jz.jiChou'), I18n.getMessage('jz.gengYin'), I18n.getMessage('jz.xinMao'), I18n.getMessage('jz.renChen'), I18n.getMessage('jz.guiSi')].join(',').indexOf(dayInGanZhi) > -1) {
            p = I18n.getMessage('ps.center');
          } else if ([I18n.getMessage('jz.gengZi'), I18n.getMessage('jz.xinChou'), I18n.getMessage('jz.renYin'), I18n.getMessage('jz.guiMao'), I18n.getMessage('jz.jiaChen'), I18n.getMessage('jz.yiSi')].join(',').indexOf(dayInGanZhi) > -1) {
            p = I18n.getMessage('bg.dui');
          } else if ([I18n.getMessage('jz.renZi'), I18n.getMessage('jz.guiChou'), I18n.getMessage('jz.jiaYin'), I18n.getMessage('jz.yiMao'), I18n.getMessage('jz.bingChen'), I18n.getMessage('jz.dingSi')].join(',').indexOf(dayInGanZhi) > -1) {
            p = I18n.getMessage('bg.kan');
          } else {
            p = LunarUtil.POSITION_TAI_SUI_YEAR[yearZhiIndex];
          }
          return p;
        },
        getDayPositionTaiSuiDesc:function(sect){
          return LunarUtil.POSITION_DESC[this.getDayPositionTaiSui(sect)];
        },
        getMonthPositionTaiSui:function(sect){
          var monthZhiIndex;
          var monthGanIndex;
          switch (sect) {
            case 3:
              monthZhiIndex = this._p.monthZhiIndexExact;
              monthGanIndex = this._p.monthGanIndexExact;
              break;
            default:
              monthZhiIndex = this._p.monthZhiIndex;
              monthGanIndex = this._p.monthGanIndex;
          }
          var m = monthZhiIndex - LunarUtil.BASE_MONTH_ZHI_INDEX;
          if (m < 0) {
            m += 12;
          }
          return [I18n.getMessage('bg.gen'), LunarUtil.POSITION_GAN[monthGanIndex], I18n.getMessage('bg.kun'), I18n.getMessage('bg.xun')][m % 4]
        },
        getMonthPositionTaiSuiDesc:function(sect){
          return LunarUtil.POSITION_DESC[this.getMonthPositionTaiSui(sect)];
        },
        getYearPositionTaiSui:function(sect){
          var yearZhiIndex;
          switch (sect) {
            case 1:
              yearZhiIndex = this._p.yearZhiIndex;
              break;
            case 3:
              yearZhiIndex = this._p.yearZhiIndexExact;
              break;
            default:
              yearZhiIndex = this._p.yearZhiIndexByLiChun;
          }
          return LunarUtil.POSITION_TAI_SUI_YEAR[yearZhiIndex];
        },
        getYearPositionTaiSuiDesc:function(sect){
          return LunarUtil.POSITION_DESC[this.getYearPositionTaiSui(sect)];
        },
        _checkLang:function(){
          var lang = I18n.getLanguage();
          if (this._p.lang !== lang) {
            for (var i = 0, j = LunarUtil.JIE_QI_IN_USE.length; i < j; i++) {
              var newKey = LunarUtil.JIE_QI_IN_USE[i];
              var oldKey = this._p.jieQiList[i];
              var value = this._p.jieQi[oldKey];
              this._p.jieQiList[i] = newKey;
              this._p.jieQi[newKey] = value;
            }
            this._p.lang = lang;
          }
        },
        _getJieQiSolar:function(name){
          this._checkLang();
          return this._p.jieQi[name];
        },
        getChong:function(){
          return this.getDayChong();
        },
        getChongGan:function(){
          return this.getDayChongGan();
        },
        getChongGanTie:function(){
          return this.getDayChongGanTie();
        },
        getChongShengXiao:function(){
          return this.getDayChongShengXiao();
        },
        getChongDesc:function(){
          return this.getDayChongDesc();
        },
        getSha:function(){
          return this.getDaySha();
        },
        getDayChong:function(){
          return LunarUtil.CHONG[this._p.dayZhiIndex];
        },
        getDayChongGan:function(){
          return LunarUtil.CHONG_GAN[this._p.dayGanIndex];
        },
        getDayChongGanTie:function(){
          return LunarUtil.CHONG_GAN_TIE[this._p.dayGanIndex];
        },
        getDayChongShengXiao:function(){
          var chong = this.getChong();
          for(var i=0,j=LunarUtil.ZHI.length;i<j;i++){
            if(LunarUtil.ZHI[i]===chong){
              return LunarUtil.SHENGXIAO[i];
            }
          }
          return '';
        },
        getDayChongDesc:function(){
          return '('+this.getDayChongGan()+this.getDayChong()+')'+this.getDayChongShengXiao();
        },
        getDaySha:function(){
          return LunarUtil.SHA[this.getDayZhi()];
        },
        getTimeChong:function(){
          return LunarUtil.CHONG[this._p.timeZhiIndex];
        },
        getTimeChongGan:function(){
          return LunarUtil.CHONG_GAN[this._p.timeGanIndex];
        },
        getTimeChongGanTie:function(){
          return LunarUtil.CHONG_GAN_TIE[this._p.timeGanIndex];
        },
        getTimeChongShengXiao:function(){
          var chong = this.getTimeChong();
          for(var i=0,j=LunarUtil.ZHI.length;i<j;i++){
            if(LunarUtil.ZHI[i]===chong){
              return LunarUtil.SHENGXIAO[i];
            }
          }
          return '';
        },
        getTimeChongDesc:function(){
          return '('+this.getTimeChongGan()+this.getTimeChong()+')'+this.getTimeChongShengXiao();
        },
        getTimeSha:function(){
          return LunarUtil.SHA[this.getTimeZhi()];
        },
        getYearNaYin:function(){
          return LunarUtil.NAYIN[this.getYearInGanZhi()];
        },
        getMonthNaYin:function(){
          return LunarUtil.NAYIN[this.getMonthInGanZhi()];
        },
        getDayNaYin:function(){
          return LunarUtil.NAYIN[this.getDayInGanZhi()];
        },
        getTimeNaYin:function(){
          return LunarUtil.NAYIN[this.getTimeInGanZhi()];
        },
        getSeason:function(){
          return LunarUtil.SEASON[Math.abs(this._p.month)];
        },
        _convertJieQi:function(name){
          var jq = name;
          if ('DONG_ZHI' === jq) {
            jq = I18n.getMessage('jq.dongZhi');
          } else if ('DA_HAN' === jq) {
            jq = I18n.getMessage('jq.daHan');
          } else if ('XIAO_HAN' === jq) {
            jq = I18n.getMessage('jq.xiaoHan');
          } else if ('LI_CHUN' === jq) {
            jq = I18n.getMessage('jq.liChun');
          } else if ('DA_XUE' === jq) {
            jq = I18n.getMessage('jq.daXue');
          } else if ('YU_SHUI' === jq) {
            jq = I18n.getMessage('jq.yuShui');
          } else if ('JING_ZHE' === jq) {
            jq = I18n.getMessage('jq.jingZhe');
          }
          return jq;
        },
        getJie:function(){
          for(var i=0, j=LunarUtil.JIE_QI_IN_USE.length; i<j; i+=2){
            var key = LunarUtil.JIE_QI_IN_USE[i];
            var d = this._getJieQiSolar(key);
            if(d.getYear() === this._p.solar.getYear() && d.getMonth() === this._p.solar.getMonth() && d.getDay() === this._p.solar.getDay()){
              return this._convertJieQi(key);
            }
          }
          return '';
        },
        getQi:function(){
          for(var i=1, j=LunarUtil.JIE_QI_IN_USE.length; i<j; i+=2){
            var key = LunarUtil.JIE_QI_IN_USE[i];
            var d = this._getJieQiSolar(key);
            if(d.getYear() === this._p.solar.getYear() && d.getMonth() === this._p.solar.getMonth() && d.getDay() === this._p.solar.getDay()){
              return this._convertJieQi(key);
            }
          }
          return '';
        },
        getJieQi:function(){
          for(var key in this._p.jieQi){
            var d = this._getJieQiSolar(key);
            if(d.getYear() === this._p.solar.getYear() && d.getMonth() === this._p.solar.getMonth() && d.getDay() === this._p.solar.getDay()){
              return this._convertJieQi(key);
            }
          }
          return '';
        },
        getWeek:function(){
          return this._p.weekIndex;
        },
        getWeekInChinese:function(){
          return SolarUtil.WEEK[this.getWeek()];
        },
        getXiu:function(){
          return LunarUtil.XIU[this.getDayZhi()+this.getWeek()];
        },
        getXiuLuck:function(){
          return LunarUtil.XIU_LUCK[this.getXiu()];
        },
        getXiuSong:function(){
          return LunarUtil.XIU_SONG[this.getXiu()];
        },
        getZheng:function(){
          return LunarUtil.ZHENG[this.getXiu()];
        },
        getAnimal:function(){
          return LunarUtil.ANIMAL[this.getXiu()];
        },
        getGong:function(){
          return LunarUtil.GONG[this.getXiu()];
        },
        getShou:function(){
          return LunarUtil.SHOU[this.getGong()];
        },
        getFestivals:function(){
          var l = [];
          var f = LunarUtil.FESTIVAL[this._p.month+'-'+this._p.day];
          if(f){
            l.push(f);
          }
          if (Math.abs(this._p.month) === 12 && this._p.day >= 29 && this._p.year !== this.next(1).getYear()) {
            l.push(I18n.getMessage('jr.chuXi'));
          }
          return l;
        },
        getOtherFestivals:function(){
          var l=[];
          var fs=LunarUtil.OTHER_FESTIVAL[this._p.month+'-'+this._p.day];
          if(fs){
            l=l.concat(fs);
          }
          var solarYmd = this._p.solar.toYmd();
          if(this._p.solar.toYmd() === this._getJieQiSolar(I18n.getMessage('jq.qingMing')).next(-1).toYmd()){
            l.push('寒食节');
          }

          var jq = this._getJieQiSolar(I18n.getMessage('jq.liChun'));
          var offset = 4 - jq.getLunar().getDayGanIndex();
          if (offset < 0) {
            offset += 10;
          }
          if (solarYmd === jq.next(offset + 40).toYmd()) {
            l.push('春社');
          }

          jq = this._getJieQiSolar(I18n.getMessage('jq.liQiu'));
          offset = 4 - jq.getLunar().getDayGanIndex();
          if (offset < 0) {
            offset += 10;
          }
          if (solarYmd === jq.next(offset + 40).toYmd()) {
            l.push('秋社');
          }
          return l;
        },
        getBaZi:function(){
          var bz = this.getEightChar();
          var l = [];
          l.push(bz.getYear());
          l.push(bz.getMonth());
          l.push(bz.getDay());
          l.push(bz.getTime());
          return l;
        },
        getBaZiWuXing:function(){
          var bz = this.getEightChar();
          var l = [];
          l.push(bz.getYearWuXing());
          l.push(bz.getMonthWuXing());
          l.push(bz.getDayWuXing());
          l.push(bz.getTimeWuXing());
          return l;
        },
        getBaZiNaYin:function(){
          var bz = this.getEightChar();
          var l = [];
          l.push(bz.getYearNaYin());
          l.push(bz.getMonthNaYin());
          l.push(bz.getDayNaYin());
          l.push(bz.getTimeNaYin());
          return l;
        },
        getBaZiShiShenGan:function(){
          var bz = this.getEightChar();
          var l = [];
          l.push(bz.getYearShiShenGan());
          l.push(bz.getMonthShiShenGan());
          l.push(bz.getDayShiShenGan());
          l.push(bz.getTimeShiShenGan());
          return l;
        },
        getBaZiShiShenZhi:function(){
          var bz = this.getEightChar();
          var l = [];
          l.push(bz.getYearShiShenZhi()[0]);
          l.push(bz.getMonthShiShenZhi()[0]);
          l.push(bz.getDayShiShenZhi()[0]);
          l.push(bz.getTimeShiShenZhi()[0]);
          return l;
        },
        getBaZiShiShenYearZhi:function(){
          return this.getEightChar().getYearShiShenZhi();
        },
        getBaZiShiShenMonthZhi:function(){
          return this.getEightChar().getMonthShiShenZhi();
        },
        getBaZiShiShenDayZhi:function(){
          return this.getEightChar().getDayShiShenZhi();
        },
        getBaZiShiShenTimeZhi:function(){
          return this.getEightChar().getTimeShiShenZhi();
        },
        getZhiXing:function(){
          var offset = this._p.dayZhiIndex-this._p.monthZhiIndex;
          if(offset<0){
            offset += 12;
          }
          return LunarUtil.ZHI_XING[offset+1];
        },
        getDayTianShen:function(){
          var monthZhi = this.getMonthZhi();
          var offset = LunarUtil.ZHI_TIAN_SHEN_OFFSET[monthZhi];
          return LunarUtil.TIAN_SHEN[(this._p.dayZhiIndex+offset)%12+1];
        },
        getTimeTianShen:function(){
          var dayZhi = this.getDayZhiExact();
          var offset = LunarUtil.ZHI_TIAN_SHEN_OFFSET[dayZhi];
          return LunarUtil.TIAN_SHEN[(this._p.timeZhiIndex+offset)%12+1];
        },
        getDayTianShenType:function(){
          return LunarUtil.TIAN_SHEN_TYPE[this.getDayTianShen()];
        },
        getTimeTianShenType:function(){
          return LunarUtil.TIAN_SHEN_TYPE[this.getTimeTianShen()];
        },
        getDayTianShenLuck:function(){
          return LunarUtil.TIAN_SHEN_TYPE_LUCK[this.getDayTianShenType()];
        },
        getTimeTianShenLuck:function(){
          return LunarUtil.TIAN_SHEN_TYPE_LUCK[this.getTimeTianShenType()];
        },
        getDayPositionTai:function(){
          return LunarUtil.POSITION_TAI_DAY[LunarUtil.getJiaZiIndex(this.getDayInGanZhi())];
        },
        getMonthPositionTai:function(){
          var m = this._p.month;
          if(m<0){
            return '';
          }
          return LunarUtil.POSITION_TAI_MONTH[m-1];
        },
        getDayYi:function(sect){
          sect *= 1;
          if(isNaN(sect)){
            sect = 1;
          }
          return LunarUtil.getDayYi(2 === sect ? this.getMonthInGanZhiExact() : this.getMonthInGanZhi(), this.getDayInGanZhi());
        },
        getDayJi:function(sect){
          sect *= 1;
          if(isNaN(sect)){
            sect = 1;
          }
          return LunarUtil.getDayJi(2 === sect ? this.getMonthInGanZhiExact() : this.getMonthInGanZhi(), this.getDayInGanZhi());
        },
        getDayJiShen:function(){
          return LunarUtil.getDayJiShen(this.getMonthZhiIndex(), this.getDayInGanZhi());
        },
        getDayXiongSha:function(){
          return LunarUtil.getDayXiongSha(this.getMonthZhiIndex(), this.getDayInGanZhi());
        },
        getTimeYi:function(){
          return LunarUtil.getTimeYi(this.getDayInGanZhiExact(), this.getTimeInGanZhi());
        },
        getTimeJi:function(){
          return LunarUtil.getTimeJi(this.getDayInGanZhiExact(), this.getTimeInGanZhi());
        },
        getYueXiang:function(){
          return LunarUtil.YUE_XIANG[this._p.day];
        },
        _getYearNineStar:function(yearInGanZhi){
          var indexExact = LunarUtil.getJiaZiIndex(yearInGanZhi) + 1;
          var index = LunarUtil.getJiaZiIndex(this.getYearInGanZhi()) + 1;
          var yearOffset = indexExact - index;
          if (yearOffset > 1) {
            yearOffset -= 60;
          } else if (yearOffset < -1) {
            yearOffset += 60;
          }
          var yuan = Math.floor((this._p.year + yearOffset + 2696) / 60) % 3;
          var offset = (62 + yuan * 3 - indexExact) % 9;
          if(0 === offset){
            offset = 9;
          }
          return NineStar.fromIndex(offset - 1);
        },
        getYearNineStar:function(sect){
          var yearInGanZhi;
          switch (sect) {
            case 1:
              yearInGanZhi = this.getYearInGanZhi();
              break;
            case 3:
              yearInGanZhi = this.getYearInGanZhiExact();
              break;
            default:
              yearInGanZhi = this.getYearInGanZhiByLiChun();
          }
          return this._getYearNineStar(yearInGanZhi);
        },
        getMonthNineStar:function(sect){
          var yearZhiIndex;
          var monthZhiIndex;
          switch (sect) {
            case 1:
              yearZhiIndex = this._p.yearZhiIndex;
              monthZhiIndex = this._p.monthZhiIndex;
              break;
            case 3:
              yearZhiIndex = this._p.yearZhiIndexExact;
              monthZhiIndex = this._p.monthZhiIndexExact;
              break;
            default:
              yearZhiIndex = this._p.yearZhiIndexByLiChun;
              monthZhiIndex = this._p.monthZhiIndex;
          }
          var n = 27 - (yearZhiIndex % 3 * 3);
          if (monthZhiIndex < LunarUtil.BASE_MONTH_ZHI_INDEX) {
            n -= 3;
          }
          return NineStar.fromIndex((n - monthZhiIndex) % 9);
        },
        getDayNineStar:function(){
          var solarYmd = this._p.solar.toYmd();
          var dongZhi = this._getJieQiSolar(I18n.getMessage('jq.dongZhi'));
          var dongZhi2 = this._getJieQiSolar('DONG_ZHI');
          var xiaZhi = this._getJieQiSolar(I18n.getMessage('jq.xiaZhi'));
          var dongZhiIndex = LunarUtil.getJiaZiIndex(dongZhi.getLunar().getDayInGanZhi());
          var dongZhiIndex2 = LunarUtil.getJiaZiIndex(dongZhi2.getLunar().getDayInGanZhi());
          var xiaZhiIndex = LunarUtil.getJiaZiIndex(xiaZhi.getLunar().getDayInGanZhi());
          var solarShunBai;
          var solarShunBai2;
          var solarNiZi;
          if (dongZhiIndex>29) {
            solarShunBai = dongZhi.next(60 - dongZhiIndex);
          } else {
            solarShunBai = dongZhi.next(-dongZhiIndex);
          }
          var solarShunBaiYmd = solarShunBai.toYmd();
          if (dongZhiIndex2>29) {
            solarShunBai2 = dongZhi2.next(60 - dongZhiIndex2);
          } else {
            solarShunBai2 = dongZhi2.next(-dongZhiIndex2);
          }
          var solarShunBaiYmd2 = solarShunBai2.toYmd();
          if (xiaZhiIndex>29) {
            solarNiZi = xiaZhi.next(60 - xiaZhiIndex);
          } else {
            solarNiZi = xiaZhi.next(-xiaZhiIndex);
          }
          var solarNiZiYmd = solarNiZi.toYmd();
          var offset = 0;
          if (solarYmd >= solarShunBaiYmd && solarYmd < solarNiZiYmd) {
            offset = this._p.solar.subtract(solarShunBai) % 9;
          } else if (solarYmd >= solarNiZiYmd && solarYmd < solarShunBaiYmd2){
            offset = 8 - (this._p.solar.subtract(solarNiZi) % 9);
          } else if (solarYmd >= solarShunBaiYmd2) {
            offset = this._p.solar.subtract(solarShunBai2) % 9;
          } else if (solarYmd < solarShunBaiYmd) {
            offset = (8 + solarShunBai.subtract(this._p.solar)) % 9;
          }
          return NineStar.fromIndex(offset);
        },
        getTimeNineStar:function(){
          var solarYmd = this._p.solar.toYmd();
          var asc = false;
          if((solarYmd >= this._getJieQiSolar(I18n.getMessage('jq.dongZhi')).toYmd() && solarYmd < this._getJieQiSolar(I18n.getMessage('jq.xiaZhi')).toYmd()) || solarYmd >= this._getJieQiSolar('DONG_ZHI').toYmd()){
            asc = true;
          }
          var offset = asc ? [0, 3, 6] : [8, 5, 2];
          var start = offset[this.getDayZhiIndex() % 3];
          var timeZhiIndex = this.getTimeZhiIndex();
          var index = asc ? (start + timeZhiIndex) : (start + 9 - timeZhiIndex);
          return NineStar.fromIndex(index % 9);
        },
        getSolar:function(){
          return this._p.solar;
        },
        getJieQiTable:function(){
          this._checkLang();
          return this._p.jieQi;
        },
        getJieQiList:function(){
          return this._p.jieQiList;
        },
        getNextJie:function(wholeDay){
          var conditions = [];
          for(var i=0,j=LunarUtil.JIE_QI_IN_USE.length/2;i<j;i++){
            conditions.push(LunarUtil.JIE_QI_IN_USE[i*2]);
          }
          return this._getNearJieQi(true, conditions, wholeDay);
        },
        getPrevJie:function(wholeDay) {
          var conditions = [];
          for (var i = 0, j = LunarUtil.JIE_QI_IN_USE.length / 2; i < j; i++) {
            conditions.push(LunarUtil.JIE_QI_IN_USE[i * 2]);
          }
          return this._getNearJieQi(false, conditions, wholeDay);
        },
        getNextQi:function(wholeDay) {
          var conditions = [];
          for (var i = 0, j = LunarUtil.JIE_QI_IN_USE.length / 2; i < j; i++) {
            conditions.push(LunarUtil.JIE_QI_IN_USE[i * 2 + 1]);
          }
          return this._getNearJieQi(true, conditions, wholeDay);
        },
        getPrevQi:function(wholeDay) {
          var conditions = [];
          for (var i = 0, j = LunarUtil.JIE_QI_IN_USE.length / 2; i < j; i++) {
            conditions.push(LunarUtil.JIE_QI_IN_USE[i * 2 + 1]);
          }
          return this._getNearJieQi(false, conditions, wholeDay);
        },
        getNextJieQi:function(wholeDay){return this._getNearJieQi(true, null, wholeDay);},
        getPrevJieQi:function(wholeDay){return this._getNearJieQi(false, null, wholeDay);},
        _buildJieQi:function(name, solar){
          var jie=false;
          var qi=false;
          for(var i=0,j=LunarUtil.JIE_QI.length;i<j;i++){
            if(LunarUtil.JIE_QI[i]===name){
              if(i%2===0){
                qi = true;
              }else{
                jie = true;
              }
              break;
            }
          }
          return {
            _p: {
              name: name,
              solar: solar,
              jie: jie,
              qi: qi
            },
            getName: function(){return this._p.name;},
            getSolar: function(){return this._p.solar;},
            setName: function(name){this._p.name=name;},
            setSolar: function(solar){this._p.solar=solar;},
            isJie: function(){return this._p.jie;},
            isQi: function(){return this._p.qi;},
            toString: function(){return this.getName();}
          };
        },
        _getNearJieQi:function(forward, conditions, wholeDay){
          var name = null;
          var near = null;
          var filters = {};
          var filter = false;
          if(null!=conditions){
            for(var i=0,j=conditions.length;i<j;i++){
              filters[conditions[i]] = true;
              filter = true;
            }
          }
          var today = this._p.solar[wholeDay ? 'toYmd' : 'toYmdHms']();
          for(var key in this._p.jieQi){
            var jq = this._convertJieQi(key);
            if(filter){
              if(!filters[jq]){
                continue;
              }
            }
            var solar = this._getJieQiSolar(key);
            var day = solar[wholeDay ? 'toYmd' : 'toYmdHms']();
            if(forward){
              if(day<=today){
                continue;
              }
              if(null == near || day < near[wholeDay ? 'toYmd' : 'toYmdHms']()){
                name = jq;
                near = solar;
              }
            }else{
              if(day>today){
                continue;
              }
              if(null == near || day > near[wholeDay ? 'toYmd' : 'toYmdHms']()) {
                name = jq;
                near = solar;
              }
            }
          }
          if(null==near){
            return null;
          }
          return this._buildJieQi(name, near);
        },
        getCurrentJieQi:function(){
          for(var key in this._p.jieQi){
            var d = this._getJieQiSolar(key);
            if(d.getYear() === this._p.solar.getYear() && d.getMonth() === this._p.solar.getMonth() && d.getDay() === this._p.solar.getDay()){
              return this._buildJieQi(this._convertJieQi(key), d);
            }
          }
          return null;
        },
        getCurrentJie:function(){
          for(var i=0, j=LunarUtil.JIE_QI_IN_USE.length; i<j; i+=2){
            var key = LunarUtil.JIE_QI_IN_USE[i];
            var d = this._getJieQiSolar(key);
            if(d.getYear() === this._p.solar.getYear() && d.getMonth() === this._p.solar.getMonth() && d.getDay() === this._p.solar.getDay()){
              return this._buildJieQi(this._convertJieQi(key), d);
            }
          }
          return null;
        },
        getCurrentQi:function(){
          for(var i=1, j=LunarUtil.JIE_QI_IN_USE.length; i<j; i+=2){
            var key = LunarUtil.JIE_QI_IN_USE[i];
            var d = this._getJieQiSolar(key);
            if(d.getYear() === this._p.solar.getYear() && d.getMonth() === this._p.solar.getMonth() && d.getDay() === this._p.solar.getDay()){
              return this._buildJieQi(this._convertJieQi(key), d);
            }
          }
          return null;
        },
        getEightChar:function(){
          if(!this._p.eightChar){
            this._p.eightChar=EightChar.fromLunar(this);
          }
          return this._p.eightChar;
        },
        next:function(days){
          return this._p.solar.next(days).getLunar();
        },
        getYearXun:function(){
          return LunarUtil.getXun(this.getYearInGanZhi());
        },
        getMonthXun:function(){
          return LunarUtil.getXun(this.getMonthInGanZhi());
        },
        getDayXun:function(){
          return LunarUtil.getXun(this.getDayInGanZhi());
        },
        getTimeXun:function(){
          return LunarUtil.getXun(this.getTimeInGanZhi());
        },
        getYearXunByLiChun:function(){
          return LunarUtil.getXun(this.getYearInGanZhiByLiChun());
        },
        getYearXunExact:function(){
          return LunarUtil.getXun(this.getYearInGanZhiExact());
        },
        getMonthXunExact:function(){
          return LunarUtil.getXun(this.getMonthInGanZhiExact());
        },
        getDayXunExact:function(){
          return LunarUtil.getXun(this.getDayInGanZhiExact());
        },
        getDayXunExact2:function(){
          return LunarUtil.getXun(this.getDayInGanZhiExact2());
        },
        getYearXunKong:function(){
          return LunarUtil.getXunKong(this.getYearInGanZhi());
        },
        getMonthXunKong:function(){
          return LunarUtil.getXunKong(this.getMonthInGanZhi());
        },
        getDayXunKong:function(){
          return LunarUtil.getXunKong(this.getDayInGanZhi());
        },
        getTimeXunKong:function(){
          return LunarUtil.getXunKong(this.getTimeInGanZhi());
        },
        getYearXunKongByLiChun:function(){
          return LunarUtil.getXunKong(this.getYearInGanZhiByLiChun());
        },
        getYearXunKongExact:function(){
          return LunarUtil.getXunKong(this.getYearInGanZhiExact());
        },
        getMonthXunKongExact:function(){
          return LunarUtil.getXunKong(this.getMonthInGanZhiExact());
        },
        getDayXunKongExact:function(){
          return LunarUtil.getXunKong(this.getDayInGanZhiExact());
        },
        getDayXunKongExact2:function(){
          return LunarUtil.getXunKong(this.getDayInGanZhiExact2());
        },
        toString:function(){
          return this.getYearInChinese()+'年'+this.getMonthInChinese()+'月'+this.getDayInChinese();
        },
        toFullString:function(){
          var s = this.toString();
          s += ' '+this.getYearInGanZhi()+'('+this.getYearShengXiao()+')年';
          s += ' '+this.getMonthInGanZhi()+'('+this.getMonthShengXiao()+')月';
          s += ' '+this.getDayInGanZhi()+'('+this.getDayShengXiao()+')日';
          s += ' '+this.getTimeZhi()+'('+this.getTimeShengXiao()+')时';
          s += ' 纳音['+this.getYearNaYin()+' '+this.getMonthNaYin()+' '+this.getDayNaYin()+' '+this.getTimeNaYin()+']';
          s += ' 星期'+this.getWeekInChinese();
          var festivals = this.getFestivals();
          var i;
          var j;
          for(i=0,j=festivals.length;i<j;i++){
            s += ' ('+festivals[i]+')';
          }
          festivals = this.getOtherFestivals();
          for(i=0,j=festivals.length;i<j;i++){
            s += ' ('+festivals[i]+')';
          }
          var jq = this.getJieQi();
          if(jq.length>0){
            s += ' ['+jq+']';
          }
          s += ' '+this.getGong()+'方'+this.getShou();
          s += ' 星宿['+this.getXiu()+this.getZheng()+this.getAnimal()+']('+this.getXiuLuck()+')';
          s += ' 彭祖百忌['+this.getPengZuGan()+' '+this.getPengZuZhi()+']';
          s += ' 喜神方位['+this.getDayPositionXi()+']('+this.getDayPositionXiDesc()+')';
          s += ' 阳贵神方位['+this.getDayPositionYangGui()+']('+this.getDayPositionYangGuiDesc()+')';
          s += ' 阴贵神方位['+this.getDayPositionYinGui()+']('+this.getDayPositionYinGuiDesc()+')';
          s += ' 福神方位['+this.getDayPositionFu()+']('+this.getDayPositionFuDesc()+')';
          s += ' 财神方位['+this.getDayPositionCai()+']('+this.getDayPositionCaiDesc()+')';
          s += ' 冲['+this.getDayChongDesc()+']';
          s += ' 煞['+this.getDaySha()+']';
          return s;
        },
        _buildNameAndIndex: function(name, index){
          return {
            _p:{
              name: name,
              index: index
            },
            getName: function(){return this._p.name;},
            setName: function(name){this._p.name = name;},
            getIndex: function(){return this._p.index;},
            setIndex: function(index){this._p.index = index;},
            toString: function(){return this.getName();},
            toFullString: function(){return this.getName()+'第'+this.getIndex()+'天';}
          };
        },
        getShuJiu:function(){
          var currentDay = Solar.fromYmd(this._p.solar.getYear(), this._p.solar.getMonth(), this._p.solar.getDay());
          var start = this._getJieQiSolar('DONG_ZHI');
          var startDay = Solar.fromYmd(start.getYear(), start.getMonth(), start.getDay());
          if (currentDay.isBefore(startDay)) {
            start = this._getJieQiSolar(I18n.getMessage('jq.dongZhi'));
            startDay = Solar.fromYmd(start.getYear(), start.getMonth(), start.getDay());
          }
          var endDay = Solar.fromYmd(start.getYear(), start.getMonth(), start.getDay()).next(81);
          if (currentDay.isBefore(startDay) || (!currentDay.isBefore(endDay))) {
            return null;
          }
          var days = currentDay.subtract(startDay);
          return this._buildNameAndIndex(LunarUtil.NUMBER[Math.floor(days / 9) + 1] + '九', days % 9 + 1);
        },
        getFu:function(){
          var currentDay = Solar.fromYmd(this._p.solar.getYear(), this._p.solar.getMonth(), this._p.solar.getDay());
          var xiaZhi = this._getJieQiSolar(I18n.getMessage('jq.xiaZhi'));
          var liQiu = this._getJieQiSolar(I18n.getMessage('jq.liQiu'));
          var startDay = Solar.fromYmd(xiaZhi.getYear(), xiaZhi.getMonth(), xiaZhi.getDay());

          // 第1个庚日
          var add = 6 - xiaZhi.getLunar().getDayGanIndex();
          if (add < 0) {
            add += 10;
          }
          // 第3个庚日，即初伏第1天
          add += 20;
          startDay = startDay.next(add);

          // 初伏以前
          if (currentDay.isBefore(startDay)) {
            return null;
          }

          var days = currentDay.subtract(startDay);
          if (days < 10) {
            return this._buildNameAndIndex('初伏', days + 1);
          }

          // 第4个庚日，中伏第1天
          startDay = startDay.next(10);

          days = currentDay.subtract(startDay);
          if (days < 10) {
            return this._buildNameAndIndex('中伏', days + 1);
          }

          // 第5个庚日，中伏第11天或末伏第1天
          startDay = startDay.next(10);

          var liQiuDay = Solar.fromYmd(liQiu.getYear(),liQiu.getMonth(),liQiu.getDay());

          days = currentDay.subtract(startDay);
          // 末伏
          if (liQiuDay.isAfter(startDay)) {
            // 中伏
            if (days < 10) {
              return this._buildNameAndIndex('中伏', days + 11);
            }
            // 末伏第1天
            startDay = startDay.next(10);
            days = currentDay.subtract(startDay);
          }
          if (days < 10) {
            return this._buildNameAndIndex('末伏', days + 1);
          }
          return null;
        },
        getLiuYao:function(){
          return LunarUtil.LIU_YAO[(Math.abs(this._p.month)+this._p.day-2)%6];
        },
        getWuHou:function(){
          var jieQi = this.getPrevJieQi(true);
          var jq = LunarUtil.find(jieQi.getName(), LunarUtil.JIE_QI);
          var current = Solar.fromYmd(this._p.solar.getYear(),this._p.solar.getMonth(),this._p.solar.getDay());
          var startSolar = jieQi.getSolar();
          var start = Solar.fromYmd(startSolar.getYear(),startSolar.getMonth(),startSolar.getDay());
          var index = Math.floor(current.subtract(start) / 5);
          if (index > 2) {
            index = 2;
          }
          return LunarUtil.WU_HOU[(jq.index * 3 + index) % LunarUtil.WU_HOU.length];
        },
        getHou:function(){
          var jieQi = this.getPrevJieQi(true);
          var days = this._p.solar.subtract(jieQi.getSolar());
          var max = LunarUtil.HOU.length - 1;
          var offset = Math.floor(days / 5);
          if (offset > max) {
            offset = max;
          }
          return jieQi.getName() + ' ' + LunarUtil.HOU[offset];
        },
        getDayLu:function(){
          var gan = LunarUtil.LU[this.getDayGan()];
          var zhi = LunarUtil.LU[this.getDayZhi()];
          var lu = gan + '命互禄';
          if (zhi) {
            lu += ' ' + zhi + '命进禄';
          }
          return lu;
        },
        getTime:function(){
          return LunarTime.fromYmdHms(this._p.year, this._p.month, this._p.day, this._p.hour, this._p.minute, this._p.second);
        },
        getTimes:function(){
          var l = [];
          l.push(LunarTime.fromYmdHms(this._p.year, this._p.month, this._p.day, 0, 0, 0));
          for(var i = 0; i < 12; i++){
            l.push(LunarTime.fromYmdHms(this._p.year, this._p.month, this._p.day, (i+1)*2-1, 0, 0));
          }
          return l;
        },
        getFoto:function(){return Foto.fromLunar(this);},
        getTao:function(){return Tao.fromLunar(this);}
      };
    };
    return {
      fromYmdHms:function(y,m,d,hour,minute,second){return _fromYmdHms(y,m,d,hour,minute,second);},
      fromYmd:function(y,m,d){return _fromYmdHms(y,m,d,0,0,0);},
      fromSolar:function(solar){return _fromSolar(solar);},
      fromDate:function(date){return _fromDate(date);}
    };
  })();
  var SolarWeek = (function(){
    var _fromDate = function(date,start){
      var solar = Solar.fromDate(date);
      return _fromYmd(solar.getYear(),solar.getMonth(), solar.getDay(), start);
    };
    var _fromYmd = function(y,m,d,start){
      var oy = y;
      var om = m;
      var od = d;
      y *= 1;
      if(isNaN(y)){
        throw new Error('wrong solar year '+oy);
      }
      m *= 1;
      if(isNaN(m)){
        throw new Error('wrong solar month '+om);
      }
      d *= 1;
      if(isNaN(d)){
        throw new Error('wrong solar day '+od);
      }
      start *= 1;
      if(isNaN(start)){
        start = 0;
      }
      return {
        _p:{
          year:y,
          month:m,
          day:d,
          start:start
        },
        getYear:function(){
          return this._p.year;
        },
        getMonth:function(){
          return this._p.month;
        },
        getDay:function(){
          return this._p.day;
        },
        getStart:function(){
          return this._p.start;
        },
        /**
         * 获取当前日期是在当月第几周
         * @return number 周序号，从1开始
         */
        getIndex:function(){
          var offset = Solar.fromYmd(this._p.year,this._p.month,1).getWeek() - this._p.start;
          if(offset < 0) {
            offset += 7;
          }
          return Math.ceil((this._p.day + offset)/7);
        },
        /**
         * 获取当前日期是在当年第几周
         * @return number 周序号，从1开始
         */
        getIndexInYear:function(){
          var offset = Solar.fromYmd(this._p.year,1,1).getWeek() - this._p.start;
          if(offset < 0) {
            offset += 7;
          }
          return Math.ceil((SolarUtil.getDaysInYear(this._p.year, this._p.month, this._p.day) + offset)/7);
        },
        /**
         * 周推移
         * @param weeks 推移的周数，负数为倒推
         * @param separateMonth 是否按月单独计算
         * @return object 推移后的阳历周
         */
        next: function (weeks, separateMonth) {
          var ow = weeks;
          weeks *= 1;
          if(isNaN(weeks)){
            throw new Error('wrong weeks ' + ow);
          }
          var start = this._p.start;
          if (0 === weeks) {
            return _fromYmd(this._p.year, this._p.month, this._p.day, start);
          }
          var solar = Solar.fromYmd(this._p.year, this._p.month, this._p.day);
          if (separateMonth) {
            var n = weeks;
            var week = _fromYmd(this._p.year, this._p.month, this._p.day, start);
            var month = this._p.month;
            var plus = n > 0;
            while (0 !== n) {
              solar = solar.next(plus ? 7 : -7);
              week = _fromYmd(solar.getYear(), solar.getMonth(), solar.getDay(), start);
              var weekMonth = week.getMonth();
              if (month !== weekMonth) {
                var index = week.getIndex();
                if (plus) {
                  if (1 === index) {
                    var firstDay = week.getFirstDay();
                    week = _fromYmd(firstDay.getYear(), firstDay.getMonth(), firstDay.getDay(), start);
                    weekMonth = week.getMonth();
                  } else {
                    solar = Solar.fromYmd(week.getYear(), week.getMonth(), 1);
                    week = _fromYmd(solar.getYear(), solar.getMonth(), solar.getDay(), start);
                  }
                } else {
                  var size = SolarUtil.getWeeksOfMonth(week.getYear(), week.getMonth(), start);
                  if (size === index) {
                    var lastDay = week.getFirstDay().next(6);
                    week = _fromYmd(lastDay.getYear(), lastDay.getMonth(), lastDay.getDay(), start);
                    weekMonth = week.getMonth();
                  } else {
                    solar = Solar.fromYmd(week.getYear(), week.getMonth(), SolarUtil.getDaysOfMonth(week.getYear(), week.getMonth()));
                    week = _fromYmd(solar.getYear(), solar.getMonth(), solar.getDay(), start);
                  }
                }
                month = weekMonth;
              }
              n -= plus ? 1 : -1;
            }
            return week;
          } else {
            solar = solar.next(weeks * 7);
            return _fromYmd(solar.getYear(), solar.getMonth(), solar.getDay(), start);
          }
        },
        /**
         * 获取本周第一天的阳历日期（可能跨月）
         * @return object 本周第一天的阳历日期
         */
        getFirstDay:function(){
          var solar = Solar.fromYmd(this._p.year, this._p.month, this._p.day);
          var prev = solar.getWeek() - this._p.start;
          if(prev < 0){
            prev += 7;
          }
          return solar.next(-prev);
        },
        /**
         * 获取本周第一天的阳历日期（仅限当月）
         * @return object 本周第一天的阳历日期
         */
        getFirstDayInMonth:function(){
          var index = 0;
          var days = this.getDays();
          for(var i = 0;i<days.length;i++){
            if(this._p.month===days[i].getMonth()){
              index = i;
              break;
            }
          }
          return days[index];
        },
        /**
         * 获取本周的阳历日期列表（可能跨月）
         * @return Array 本周的阳历日期列表
         */
        getDays:function(){
          var firstDay = this.getFirstDay();
          var l = [];
          l.push(firstDay);
          for(var i = 1;i<7;i++){
            l.push(firstDay.next(i));
          }
          return l;
        },
        /**
         * 获取本周的阳历日期列表（仅限当月）
         * @return Array 本周的阳历日期列表（仅限当月）
         */
        getDaysInMonth:function(){
          var days = this.getDays();
          var l = [];
          for(var i = 0;i<days.length;i++){
            var day = days[i];
            if(this._p.month!==day.getMonth()){
              continue;
            }
            l.push(day);
          }
          return l;
        },
        toString:function(){
          return this.getYear()+'.'+this.getMonth()+'.'+this.getIndex();
        },
        toFullString:function(){
          return this.getYear()+'年'+this.getMonth()+'月第'+this.getIndex()+'周';
        }
      };
    };
    return {
      /**
       * 指定年月日生成当天所在的阳历周
       * @param y 年份
       * @param m 月份
       * @param d 日期
       * @param start 星期几作为一周的开始，1234560分别代表星期一至星期天
       * @return object 阳历周
       */
      fromYmd:function(y,m,d,start){return _fromYmd(y,m,d,start);},
      /**
       * 指定日期生成当天所在的阳历周
       * @param date 日期
       * @param start 星期几作为一周的开始，1234560分别代表星期一至星期天
       * @return object 阳历周
       */
      fromDate:function(date,start){return _fromDate(date,start);}
    };
  })();
  var SolarMonth = (function(){
    var _fromDate = function(date){
      var solar = Solar.fromDate(date);
      return _fromYm(solar.getYear(),solar.getMonth());
    };
    var _fromYm = function(y,m){
      var oy = y;
      var om = m;
      y *= 1;
      if(isNaN(y)){
        throw new Error('wrong solar year '+oy);
      }
      m *= 1;
      if(isNaN(m)){
        throw new Error('wrong solar month '+om);
      }
      return {
        _p:{
          year:y,
          month:m
        },
        getYear:function(){
          return this._p.year;
        },
        getMonth:function(){
          return this._p.month;
        },
        next:function(months){
          var om = months;
          months *= 1;
          if(isNaN(months)){
            throw new Error('wrong months ' + om);
          }
          var n = months < 0 ? -1 : 1;
          var m = Math.abs(months);
          var y = this._p.year + Math.floor(m / 12) * n;
          m = this._p.month + m % 12 * n;
          if (m > 12) {
            m -= 12;
            y++;
          } else if (m < 1) {
            m += 12;
            y--;
          }
          return _fromYm(y, m);
        },
        getDays:function(){
          var l = [];
          var d = Solar.fromYmd(this._p.year,this._p.month,1);
          l.push(d);
          var days = SolarUtil.getDaysOfMonth(this._p.year,this._p.month);
          for(var i = 1;i<days;i++){
            l.push(d.next(i));
          }
          return l;
        },
        getWeeks:function(start){
          start *= 1;
          if(isNaN(start)){
            start = 0;
          }
          var l = [];
          var week = SolarWeek.fromYmd(this._p.year, this._p.month, 1, start);
          while (true) {
            l.push(week);
            week = week.next(1, false);
            var firstDay = week.getFirstDay();
            if (firstDay.getYear() > this._p.year || firstDay.getMonth() > this._p.month) {
              break;
            }
          }
          return l;
        },
        toString:function(){
          return this.getYear()+'-'+this.getMonth();
        },
        toFullString:function(){
          return this.getYear()+'年'+this.getMonth()+'月';
        }
      };
    };
    return {
      fromYm:function(y,m){return _fromYm(y,m);},
      fromDate:function(date){return _fromDate(date);}
    };
  })();
  var SolarSeason = (function(){
    var _fromDate = function(date){
      var solar = Solar.fromDate(date);
      return _fromYm(solar.getYear(),solar.getMonth());
    };
    var _fromYm = function(y,m){
      var oy = y;
      var om = m;
      y *= 1;
      if(isNaN(y)){
        throw new Error('wrong solar year '+oy);
      }
      m *= 1;
      if(isNaN(m)){
        throw new Error('wrong solar month '+om);
      }
      return {
        _p:{
          year:y,
          month:m
        },
        getYear:function(){
          return this._p.year;
        },
        getMonth:function(){
          return this._p.month;
        },
        /**
         * 获取当月是第几季度
         * @return number 季度序号，从1开始
         */
        getIndex:function(){
          return Math.ceil(this._p.month/3);
        },
        /**
         * 季度推移
         * @param seasons 推移的季度数，负数为倒推
         * @return object 推移后的季度
         */
        next:function(seasons){
          var os = seasons;
          seasons *= 1;
          if(isNaN(seasons)){
            throw new Error('wrong seasons ' + os);
          }
          var month = SolarMonth.fromYm(this._p.year, this._p.month).next(3 * seasons);
          return _fromYm(month.getYear(), month.getMonth());
        },
        /**
         * 获取本季度的月份
         * @return Array 本季度的月份列表
         */
        getMonths:function(){
          var l = [];
          var index = this.getIndex()-1;
          for(var i=0;i<3;i++){
            l.push(SolarMonth.fromYm(this._p.year,3*index+i+1));
          }
          return l;
        },
        toString:function(){
          return this.getYear()+'.'+this.getIndex();
        },
        toFullString:function(){
          return this.getYear()+'年'+this.getIndex()+'季度';
        }
      };
    };
    return {
      fromYm:function(y,m){return _fromYm(y,m);},
      fromDate:function(date){return _fromDate(date);}
    };
  })();
  var SolarHalfYear = (function(){
    var _fromDate = function(date){
      var solar = Solar.fromDate(date);
      return _fromYm(solar.getYear(),solar.getMonth());
    };
    var _fromYm = function(y,m){
      var oy = y;
      var om = m;
      y *= 1;
      if(isNaN(y)){
        throw new Error('wrong solar year '+oy);
      }
      m *= 1;
      if(isNaN(m)){
        throw new Error('wrong solar month '+om);
      }
      return {
        _p:{
          year:y,
          month:m
        },
        getYear:function(){
          return this._p.year;
        },
        getMonth:function(){
          return this._p.month;
        },
        /**
         * 获取当月是第几半年
         * @return number 半年序号，从1开始
         */
        getIndex:function(){
          return Math.ceil(this._p.month/6);
        },
        /**
         * 半年推移
         * @param halfYears 推移的半年数，负数为倒推
         * @return object 推移后的半年
         */
        next:function(halfYears){
          var oh = halfYears;
          halfYears *= 1;
          if(isNaN(halfYears)){
            throw new Error('wong halfYears ' + oh);
          }
          var month = SolarMonth.fromYm(this._p.year, this._p.month).next(6 * halfYears);
          return _fromYm(month.getYear(), month.getMonth());
        },
        /**
         * 获取本半年的月份
         * @return Array 本半年的月份列表
         */
        getMonths:function(){
          var l = [];
          var index = this.getIndex()-1;
          for(var i=0;i<6;i++){
            l.push(SolarMonth.fromYm(this._p.year,6*index+i+1));
          }
          return l;
        },
        toString:function(){
          return this.getYear()+'.'+this.getIndex();
        },
        toFullString:function(){
          return this.getYear()+'年'+['上','下'][this.getIndex()-1]+'半年';
        }
      };
    };
    return {
      fromYm:function(y,m){return _fromYm(y,m);},
      fromDate:function(date){return _fromDate(date);}
    };
  })();
  var SolarYear = (function(){
    var _fromDate = function(date){
      return _fromYear(Solar.fromDate(date).getYear());
    };
    var _fromYear = function(y){
      var oy = y;
      y *= 1;
      if(isNaN(y)){
        throw new Error('wrong solar year '+oy);
      }
      return {
        _p:{
          year:y
        },
        getYear:function(){
          return this._p.year;
        },
        next:function(years){
          var oy = years;
          years *= 1;
          if(isNaN(years)){
            throw new Error('wrong years ' + oy);
          }
          return _fromYear(this._p.year + years);
        },
        getMonths:function(){
          var l = [];
          var m = SolarMonth.fromYm(this._p.year,1);
          l.push(m);
          for(var i = 1;i<12;i++){
            l.push(m.next(i));
          }
          return l;
        },
        toString:function(){
          return this.getYear()+'';
        },
        toFullString:function(){
          return this.getYear()+'年';
        }
      };
    };
    return {
      fromYear:function(y){return _fromYear(y);},
      fromDate:function(date){return _fromDate(date);}
    };
  })();
  var LunarYear = (function(){
    var _YUAN = ['下','上','中'];
    var _YUN = ['七','八','九','一','二','三','四','五','六'];
    var _LEAP_11 = [75, 94, 170, 265, 322, 398, 469, 553, 583, 610, 678, 735, 754, 773, 849, 887, 936, 1050, 1069, 1126, 1145, 1164, 1183, 1259, 1278, 1308, 1373, 1403, 1441, 1460, 1498, 1555, 1593, 1612, 1631, 1642, 2033, 2128, 2147, 2242, 2614, 2728, 2910, 3062, 3244, 3339, 3616, 3711, 3730, 3825, 4007, 4159, 4197, 4322, 4341, 4379, 4417, 4531, 4599, 4694, 4713, 4789, 4808, 4971, 5085, 5104, 5161, 5180, 5199, 5294, 5305, 5476, 5677, 5696, 5772, 5791, 5848, 5886, 6049, 6068, 6144, 6163, 6258, 6402, 6440, 6497, 6516, 6630, 6641, 6660, 6679, 6736, 6774, 6850, 6869, 6899, 6918, 6994, 7013, 7032, 7051, 7070, 7089, 7108, 7127, 7146, 7222, 7271, 7290, 7309, 7366, 7385, 7404, 7442, 7461, 7480, 7491, 7499, 7594, 7624, 7643, 7662, 7681, 7719, 7738, 7814, 7863, 7882, 7901, 7939, 7958, 7977, 7996, 8034, 8053, 8072, 8091, 8121, 8159, 8186, 8216, 8235, 8254, 8273, 8311, 8330, 8341, 8349, 8368, 8444, 8463, 8474, 8493, 8531, 8569, 8588, 8626, 8664, 8683, 8694, 8702, 8713, 8721, 8751, 8789, 8808, 8816, 8827, 8846, 8884, 8903, 8922, 8941, 8971, 9036, 9066, 9085, 9104, 9123, 9142, 9161, 9180, 9199, 9218, 9256, 9294, 9313, 9324, 9343, 9362, 9381, 9419, 9438, 9476, 9514, 9533, 9544, 9552, 9563, 9571, 9582, 9601, 9639, 9658, 9666, 9677, 9696, 9734, 9753, 9772, 9791, 9802, 9821, 9886, 9897, 9916, 9935, 9954, 9973, 9992];
    var _LEAP_12 = [37, 56, 113, 132, 151, 189, 208, 227, 246, 284, 303, 341, 360, 379, 417, 436, 458, 477, 496, 515, 534, 572, 591, 629, 648, 667, 697, 716, 792, 811, 830, 868, 906, 925, 944, 963, 982, 1001, 1020, 1039, 1058, 1088, 1153, 1202, 1221, 1240, 1297, 1335, 1392, 1411, 1422, 1430, 1517, 1525, 1536, 1574, 3358, 3472, 3806, 3988, 4751, 4941, 5066, 5123, 5275, 5343, 5438, 5457, 5495, 5533, 5552, 5715, 5810, 5829, 5905, 5924, 6421, 6535, 6793, 6812, 6888, 6907, 7002, 7184, 7260, 7279, 7374, 7556, 7746, 7757, 7776, 7833, 7852, 7871, 7966, 8015, 8110, 8129, 8148, 8224, 8243, 8338, 8406, 8425, 8482, 8501, 8520, 8558, 8596, 8607, 8615, 8645, 8740, 8778, 8835, 8865, 8930, 8960, 8979, 8998, 9017, 9055, 9074, 9093, 9112, 9150, 9188, 9237, 9275, 9332, 9351, 9370, 9408, 9427, 9446, 9457, 9465, 9495, 9560, 9590, 9628, 9647, 9685, 9715, 9742, 9780, 9810, 9818, 9829, 9848, 9867, 9905, 9924, 9943, 9962, 10000];
    var _CACHE_YEAR = null;
    var _YMC = [11, 12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10];
    var _inLeap = function(arr, n) {
      for (var i = 0, j = arr.length; i < j; i++) {
        if (arr[i] === n) {
          return true;
        }
      }
      return false;
    };
    var _fromYear = function(lunarYear){
      var oy = lunarYear;
      lunarYear *= 1;
      if(isNaN(lunarYear)){
        throw new Error('wrong lunar year '+oy);
      }
      var _y = (function(){
        var offset = lunarYear - 4;
        var yearGanIndex = offset % 10;
        var yearZhiIndex = offset % 12;
        if (yearGanIndex < 0) {
          yearGanIndex += 10;
        }
        if (yearZhiIndex < 0) {
          yearZhiIndex += 12;
        }
        return {
          ganIndex: yearGanIndex,
          zhiIndex: yearZhiIndex
        }
      })();
      return {
        _p: {
          year: lunarYear,
          ganIndex: _y.ganIndex,
          zhiIndex: _y.zhiIndex,
          months: [],
          jieQiJulianDays: []
        },
        getYear:function(){return this._p.year;},
        getGanIndex:function(){return this._p.ganIndex;},
        getZhiIndex:function(){return this._p.zhiIndex;},
        getGan:function(){return LunarUtil.GAN[this._p.ganIndex+1];},
        getZhi:function(){return LunarUtil.ZHI[this._p.zhiIndex+1];},
        getGanZhi:function(){return this.getGan()+this.getZhi();},
        getJieQiJulianDays:function(){return this._p.jieQiJulianDays;},
        getDayCount:function(){
          var n = 0;
          for (var i = 0, j = this._p.months.length; i < j; i++) {
            var m = this._p.months[i];
            if (m.getYear() === this._p.year) {
              n += m.getDayCount();
            }
          }
          return n;
        },
        getMonthsInYear:function(){
          var l = [];
          for (var i = 0, j = this._p.months.length; i < j; i++) {
            var m = this._p.months[i];
            if (m.getYear() === this._p.year) {
              l.push(m);
            }
          }
          return l;
        },
        getMonths:function(){return this._p.months;},
        getMonth:function(lunarMonth){
          var om = lunarMonth;
          lunarMonth *= 1;
          if(isNaN(lunarMonth)){
            throw new Error('wrong lunarMonth ' + om);
          }
          for (var i = 0, j = this._p.months.length; i < j; i++) {
            var m = this._p.months[i];
            if (m.getYear() === this._p.year && m.getMonth() === lunarMonth) {
              return m;
            }
          }
          return null;
        },
        getLeapMonth:function(){
          for (var i = 0, j = this._p.months.length; i < j; i++) {
            var m = this._p.months[i];
            if (m.getYear() === this._p.year && m.isLeap()) {
              return Math.abs(m.getMonth());
            }
          }
          return 0;
        },
        _getZaoByGan:function(index, name){
          var offset = index - Solar.fromJulianDay(this.getMonth(1).getFirstJulianDay()).getLunar().getDayGanIndex();
          if (offset < 0) {
            offset += 10;
          }
          return name.replace('几', LunarUtil.NUMBER[offset+1]);
        },
        _getZaoByZhi:function(index, name){
          var offset = index - Solar.fromJulianDay(this.getMonth(1).getFirstJulianDay()).getLunar().getDayZhiIndex();
          if (offset < 0) {
            offset += 12;
          }
          return name.replace('几', LunarUtil.NUMBER[offset+1]);
        },
        getTouLiang:function(){
          return this._getZaoByZhi(0, '几鼠偷粮');
        },
        getCaoZi:function(){
          return this._getZaoByZhi(0, '草子几分');
        },
        getGengTian:function(){
          return this._getZaoByZhi(1, '几牛耕田');
        },
        getHuaShou:function(){
          return this._getZaoByZhi(3, '花收几分');
        },
        getZhiShui:function(){
          return this._getZaoByZhi(4, '几龙治水');
        },
        getTuoGu:function(){
          return this._getZaoByZhi(6, '几马驮谷');
        },
        getQiangMi:function(){
          return this._getZaoByZhi(9, '几鸡抢米');
        },
        getKanCan:function(){
          return this._getZaoByZhi(9, '几姑看蚕');
        },
        getGongZhu:function(){
          return this._getZaoByZhi(11, '几屠共猪');
        },
        getJiaTian:function(){
          return this._getZaoByGan(0, '甲田几分');
        },
        getFenBing:function(){
          return this._getZaoByGan(2, '几人分饼');
        },
        getDeJin:function(){
          return this._getZaoByGan(7, '几日得金');
        },
        getRenBing:function(){
          return this._getZaoByGan(2, this._getZaoByZhi(2, '几人几丙'));
        },
        getRenChu:function(){
          return this._getZaoByGan(3, this._getZaoByZhi(2, '几人几锄'));
        },
        getYuan:function(){
          return _YUAN[Math.floor((this._p.year+2696)/60)%3]+'元';
        },
        getYun:function(){
          return _YUN[Math.floor((this._p.year+2696)/20)%9]+'运';
        },
        getNineStar:function(){
          var index = LunarUtil.getJiaZiIndex(this.getGanZhi()) + 1;
          var yuan = Math.floor((this._p.year + 2696) / 60) % 3;
          var offset = (62 + yuan * 3 - index) % 9;
          if(0 === offset){
            offset = 9;
          }
          return NineStar.fromIndex(offset - 1);
        },
        getPositionXi:function(){
          return LunarUtil.POSITION_XI[this._p.ganIndex+1];
        },
        getPositionXiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getPositionXi()];
        },
        getPositionYangGui:function(){
          return LunarUtil.POSITION_YANG_GUI[this._p.ganIndex+1];
        },
        getPositionYangGuiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getPositionYangGui()];
        },
        getPositionYinGui:function(){
          return LunarUtil.POSITION_YIN_GUI[this._p.ganIndex+1];
        },
        getPositionYinGuiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getPositionYinGui()];
        },
        getPositionFu:function(sect){
          return (1===sect?LunarUtil.POSITION_FU:LunarUtil.POSITION_FU_2)[this._p.ganIndex+1];
        },
        getPositionFuDesc:function(sect){
          return LunarUtil.POSITION_DESC[this.getPositionFu(sect)];
        },
        getPositionCai:function(){
          return LunarUtil.POSITION_CAI[this._p.ganIndex+1];
        },
        getPositionCaiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getPositionCai()];
        },
        getPositionTaiSui:function(){
          return LunarUtil.POSITION_TAI_SUI_YEAR[this._p.zhiIndex];
        },
        getPositionTaiSuiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getPositionTaiSui()];
        },
        toString:function(){
          return this.getYear()+'';
        },
        toFullString:function(){
          return this.getYear()+'年';
        },
        next:function(years){
          var oy = years;
          years *= 1;
          if(isNaN(years)){
            throw new Error('wrong years ' + oy);
          }
          return LunarYear.fromYear(this._p.year + years);
        },
        _compute:function(){
          this._p.months = [];
          this._p.jieQiJulianDays = [];
          // 节气
          var jq = [];
          // 合朔，即每月初一
          var hs = [];
          // 每月天数，长度15
          var dayCounts = [];
          var months = [];
          var i;
          var j;
          var currentYear = this._p.year;
          var jd = Math.floor((currentYear - 2000) * 365.2422 + 180);
          // 355是2000.12冬至，得到较靠近jd的冬至估计值
          var w = Math.floor((jd - 355 + 183) / 365.2422) * 365.2422 + 355;
          if (ShouXingUtil.calcQi(w) > jd) {
            w -= 365.2422;
          }
          // 25个节气时刻(北京时间)，从冬至开始到下一个冬至以后
          for (i = 0; i < 26; i++) {
            jq.push(ShouXingUtil.calcQi(w + 15.2184 * i));
          }
          for (i = 0, j = LunarUtil.JIE_QI_IN_USE.length; i < j; i++) {
            if (i === 0) {
              jd = ShouXingUtil.qiAccurate2(jq[0] - 15.2184);
            } else if (i <= 26) {
              jd = ShouXingUtil.qiAccurate2(jq[i - 1]);
            } else {
              jd = ShouXingUtil.qiAccurate2(jq[25] + 15.2184 * (i - 26));
            }
            this._p.jieQiJulianDays.push(jd + Solar.J2000);
          }

          // 冬至前的初一，今年首朔的日月黄经差w
          w = ShouXingUtil.calcShuo(jq[0]);
          if (w > jq[0]) {
            w -= 29.53;
          }
          // 递推每月初一
          for (i = 0; i < 16; i++) {
            hs.push(ShouXingUtil.calcShuo(w + 29.5306 * i));
          }
          // 每月
          for (i = 0; i < 15; i++) {
            dayCounts.push(Math.floor(hs[i + 1] - hs[i]));
            months.push(i);
          }

          var prevYear = currentYear - 1;
          var leapIndex = 16;
          if (_inLeap(_LEAP_11, currentYear)) {
            leapIndex = 13;
          } else if (_inLeap(_LEAP_12, currentYear)) {
            leapIndex = 14;
          } else if (hs[13] <= jq[24]) {
            i = 1;
            while (hs[i + 1] > jq[2 * i] && i < 13) {
              i++;
            }
            leapIndex = i;
          }
          for (j = leapIndex; j < 15; j++) {
            months[j] -= 1;
          }
          var fm = -1;
          var index = -1;
          var y = prevYear;
          for (i = 0; i < 15; i++) {
            var dm = hs[i] + Solar.J2000;
            var v2 = months[i];
            var mc = _YMC[v2 % 12];
            if (1724360 <= dm && dm < 1729794) {
              mc = _YMC[(v2 + 1) % 12];
            } else if (1807724 <= dm && dm < 1808699) {
              mc = _YMC[(v2 + 1) % 12];
            } else if (dm === 1729794 || dm === 1808699) {
              mc = 12;
            }
            if (fm === -1) {
              fm = mc;
              index = mc;
            }
            if (mc < fm) {
              y += 1;
              index = 1;
            }
            fm = mc;
            if (i === leapIndex) {
              mc = -mc;
            } else if (dm === 1729794 || dm === 1808699) {
              mc = -11;
            }
            this._p.months.push(LunarMonth._(y, mc, dayCounts[i], hs[i] + Solar.J2000, index));
            index++;
          }
          return this;
        }
      }._compute();
    };
    var _fromCachedYear = function(lunarYear) {
      var y;
      if (!_CACHE_YEAR || _CACHE_YEAR.getYear() !== lunarYear) {
        y = _fromYear(lunarYear);
        _CACHE_YEAR = y;
      } else {
        y = _CACHE_YEAR;
      }
      return y;
    };
    return {
      fromYear:function(lunarYear){return _fromCachedYear(lunarYear);}
    };
  })();
  var LunarMonth = (function(){
    var _fromYm = function(lunarYear,lunarMonth){
      var oy = lunarYear;
      var om = lunarMonth;
      lunarYear *= 1;
      if(isNaN(lunarYear)){
        throw new Error('wrong lunar year '+oy);
      }
      lunarMonth *= 1;
      if(isNaN(lunarMonth)){
        throw new Error('wrong lunar month '+om);
      }
      return LunarYear.fromYear(lunarYear).getMonth(lunarMonth);
    };
    var _new = function(lunarYear, lunarMonth, dayCount, firstJulianDay, index){
      return {
        _p: {
          year: lunarYear,
          month: lunarMonth,
          dayCount: dayCount,
          firstJulianDay: firstJulianDay,
          index: index,
          zhiIndex: (Math.abs(lunarMonth) - 1 + LunarUtil.BASE_MONTH_ZHI_INDEX) % 12
        },
        getIndex:function(){return this._p.index;},
        getGanIndex:function(){
          var offset = (LunarYear.fromYear(this._p.year).getGanIndex() + 1) % 5 * 2;
          return (Math.abs(this._p.month) - 1 + offset) % 10;
        },
        getZhiIndex:function(){return this._p.zhiIndex;},
        getGan:function(){return LunarUtil.GAN[this.getGanIndex() + 1];},
        getZhi:function(){return LunarUtil.ZHI[this._p.zhiIndex + 1];},
        getGanZhi:function(){return this.getGan() + this.getZhi();},
        getYear:function(){return this._p.year;},
        getMonth:function(){return this._p.month;},
        getDayCount:function(){return this._p.dayCount;},
        getFirstJulianDay:function(){return this._p.firstJulianDay;},
        isLeap:function(){return this._p.month<0;},
        getPositionXi:function(){
          return LunarUtil.POSITION_XI[this.getGanIndex() + 1];
        },
        getPositionXiDesc:function(){
          return LunarUtil.POSITION_DESC.get(this.getPositionXi());
        },
        getPositionYangGui:function(){
          return LunarUtil.POSITION_YANG_GUI[this.getGanIndex() + 1];
        },
        getPositionYangGuiDesc:function(){
          return LunarUtil.POSITION_DESC.get(this.getPositionYangGui());
        },
        getPositionYinGui:function(){
          return LunarUtil.POSITION_YIN_GUI[this.getGanIndex() + 1];
        },
        getPositionYinGuiDesc:function(){
          return LunarUtil.POSITION_DESC.get(this.getPositionYinGui());
        },
        getPositionFu:function(sect){
          return (1 === sect ? LunarUtil.POSITION_FU : LunarUtil.POSITION_FU_2)[this.getGanIndex() + 1];
        },
        getPositionFuDesc:function(sect){
          return LunarUtil.POSITION_DESC.get(this.getPositionFu(sect));
        },
        getPositionCai:function(){
          return LunarUtil.POSITION_CAI[this.getGanIndex() + 1];
        },
        getPositionCaiDesc:function(){
          return LunarUtil.POSITION_DESC.get(this.getPositionCai());
        },
        getPositionTaiSui:function(){
          var p;
          var m = Math.abs(this._p.month);
          switch(m) {
            case 1:
            case 5:
            case 9:
              p = '艮';
              break;
            case 3:
            case 7:
            case 11:
              p = '坤';
              break;
            case 4:
            case 8:
            case 12:
              p = '巽';
              break;
            default:
              p = LunarUtil.POSITION_GAN[Solar.fromJulianDay(this.getFirstJulianDay()).getLunar().getMonthGanIndex()];
          }
          return p;
        },
        getPositionTaiSuiDesc:function(){
          return LunarUtil.POSITION_DESC[this.getPositionTaiSui()];
        },
        getNineStar:function(){
          var index = LunarYear.fromYear(this._p.year).getZhiIndex() % 3;
          var m = this._p.month;
          if (m < 0) {
            m = -m;
          }
          var monthZhiIndex = (13 + m) % 12;
          var n = 27 - (index * 3);
          if (monthZhiIndex < LunarUtil.BASE_MONTH_ZHI_INDEX) {
            n -= 3;
          }
          var offset = (n - monthZhiIndex) % 9;
          return NineStar.fromIndex(offset);
        },
        next:function(n){
          var on = n;
          n *= 1;
          if(isNaN(n)){
            throw new Error('wrong days ' + on);
          }
          if (0 === n) {
            return LunarMonth.fromYm(this._p.year, this._p.month);
          } else {
            var rest = Math.abs(n);
            var ny = this._p.year;
            var iy = ny;
            var im = this._p.month;
            var index = 0;
            var months = LunarYear.fromYear(ny).getMonths();
            var i;
            var m;
            var size;
            if (n > 0) {
              while (true) {
                size = months.length;
                for (i = 0; i < size; i++) {
                  m = months[i];
                  if (m.getYear() === iy && m.getMonth() === im) {
                    index = i;
                    break;
                  }
                }
                var more = size - index - 1;
                if (rest < more) {
                  break;
                }
                rest -= more;
                var lastMonth = months[size - 1];
                iy = lastMonth.getYear();
                im = lastMonth.getMonth();
                ny++;
                months = LunarYear.fromYear(ny).getMonths();
              }
              return months[index + rest];
            } else {
              while (true) {
                size = months.length;
                for (i = 0; i < size; i++) {
                  m = months[i];
                  if (m.getYear() === iy && m.getMonth() === im) {
                    index = i;
                    break;
                  }
                }
                if (rest <= index) {
                  break;
                }
                rest -= index;
                var firstMonth = months[0];
                iy = firstMonth.getYear();
                im = firstMonth.getMonth();
                ny--;
                months = LunarYear.fromYear(ny).getMonths();
              }
              return months[index - rest];
            }
          }
        },
        toString:function(){return this.getYear()+'年'+(this.isLeap()?'闰':'')+LunarUtil.MONTH[Math.abs(this.getMonth())]+'月('+this.getDayCount()+')天';}
      };
    };
    return {
      fromYm:function(lunarYear,lunarMonth){return _fromYm(lunarYear,lunarMonth);},
      _:function(lunarYear, lunarMonth, dayCount, firstJulianDay, index){return _new(lunarYear, lunarMonth, dayCount, firstJulianDay, index);}
    };
  })();
  var ShouXingUtil = (function(){
    var _decode = function(s) {
      var o = '0000000000';
      var o2 = o + o;
      s = s.replace(/J/g, '00');
      s = s.replace(/I/g, '000');
      s = s.replace(/H/g, '0000');
      s = s.replace(/G/g, '00000');
      s = s.replace(/t/g, '02');
      s = s.replace(/s/g, '002');
      s = s.replace(/r/g, '0002');
      s = s.replace(/q/g, '00002');
      s = s.replace(/p/g, '000002');
      s = s.replace(/o/g, '0000002');
      s = s.replace(/n/g, '00000002');
      s = s.replace(/m/g, '000000002');
      s = s.replace(/l/g, '0000000002');
      s = s.replace(/k/g, '01');
      s = s.replace(/j/g, '0101');
      s = s.replace(/i/g, '001');
      s = s.replace(/h/g, '001001');
      s = s.replace(/g/g, '0001');
      s = s.replace(/f/g, '00001');
      s = s.replace(/e/g, '000001');
      s = s.replace(/d/g, '0000001');
      s = s.replace(/c/g, '00000001');
      s = s.replace(/b/g, '000000001');
      s = s.replace(/a/g, '0000000001');
      s = s.replace(/A/g, o2 + o2 + o2);
      s = s.replace(/B/g, o2 + o2 + o);
      s = s.replace(/C/g, o2 + o2);
      s = s.replace(/D/g, o2 + o);
      s = s.replace(/E/g, o2);
      s = s.replace(/F/g, o);
      return s;
    };
    return {
      PI_2: 2*Math.PI,
      ONE_THIRD: 1.0/3,
      SECOND_PER_DAY: 86400,
      SECOND_PER_RAD: 648000 / Math.PI,
      NUT_B:[
        2.1824, -33.75705, 36e-6, -1720, 920,
        3.5069, 1256.66393, 11e-6, -132, 57,
        1.3375, 16799.4182, -51e-6, -23, 10,
        4.3649, -67.5141, 72e-6, 21, -9,
        0.04, -628.302, 0, -14, 0,
        2.36, 8328.691, 0, 7, 0,
        3.46, 1884.966, 0, -5, 2,
        5.44, 16833.175, 0, -4, 2,
        3.69, 25128.110, 0, -3, 0,
        3.55, 628.362, 0, 2, 0
      ],
      DT_AT:[
        -4000, 108371.7, -13036.80, 392.000, 0.0000,
        -500, 17201.0, -627.82, 16.170, -0.3413,
        -150, 12200.6, -346.41, 5.403, -0.1593,
        150, 9113.8, -328.13, -1.647, 0.0377,
        500, 5707.5, -391.41, 0.915, 0.3145,
        900, 2203.4, -283.45, 13.034, -0.1778,
        1300, 490.1, -57.35, 2.085, -0.0072,
        1600, 120.0, -9.81, -1.532, 0.1403,
        1700, 10.2, -0.91, 0.510, -0.0370,
        1800, 13.4, -0.72, 0.202, -0.0193,
        1830, 7.8, -1.81, 0.416, -0.0247,
        1860, 8.3, -0.13, -0.406, 0.0292,
        1880, -5.4, 0.32, -0.183, 0.0173,
        1900, -2.3, 2.06, 0.169, -0.0135,
        1920, 21.2, 1.69, -0.304, 0.0167,
        1940, 24.2, 1.22, -0.064, 0.0031,
        1960, 33.2, 0.51, 0.231, -0.0109,
        1980, 51.0, 1.29, -0.026, 0.0032,
        2000, 63.87, 0.1, 0, 0,
        2005, 64.7, 0.21, 0, 0,
        2012, 66.8, 0.22, 0, 0,
        // 2018, 69.0, 0.36, 0, 0,
        // 使用skyfeild的DE440s△T预测数据拟合
        2016, 68.1024, 0.5456, -0.0542, -0.001172,
        2020, 69.3612, 0.0422, -0.0502, 0.006216,
        2024, 69.1752, -0.0335, -0.0048, 0.000811,
        2028, 69.0206, -0.0275, 0.0055, -0.000014,
        2032, 68.9981, 0.0163, 0.0054, 0.000006,
        2036, 69.1498, 0.0599, 0.0053, 0.000026,
        2040, 69.4751, 0.1035, 0.0051, 0.000046,
        2044, 69.9737, 0.1469, 0.0050, 0.000066,
        2048, 70.6451, 0.1903, 0.0049, 0.000085,
        2050, 71.0457
      ],
      XL0:[
        10000000000,
        20, 578, 920, 1100, 1124, 1136, 1148, 1217, 1226, 1229, 1229, 1229, 1229, 1937, 2363, 2618, 2633, 2660, 2666,
        17534704567, 0.00000000000, 0.00000000000, 334165646, 4.669256804, 6283.075849991, 3489428, 4.6261024,
        12566.1517000, 349706, 2.744118, 5753.384885, 341757, 2.828866, 3.523118, 313590, 3.627670, 77713.771468,
        267622, 4.418084, 7860.419392, 234269, 6.135162, 3930.209696, 132429, 0.742464, 11506.769770, 127317, 2.037097,
        529.690965, 119917, 1.109629, 1577.343542, 99025, 5.23268, 5884.92685, 90186, 2.04505, 26.29832, 85722, 3.50849,
        398.14900, 77979, 1.17883, 5223.69392, 75314, 2.53339, 5507.55324, 50526, 4.58293, 18849.22755, 49238, 4.20507,
        775.52261, 35666, 2.91954, 0.06731, 31709, 5.84902, 11790.62909, 28413, 1.89869, 796.29801, 27104, 0.31489,
        10977.07880, 24281, 0.34481, 5486.77784, 20616, 4.80647, 2544.31442, 20539, 1.86948, 5573.14280, 20226, 2.45768,
        6069.77675, 15552, 0.83306, 213.29910, 13221, 3.41118, 2942.46342, 12618, 1.08303, 20.77540, 11513, 0.64545,
        0.98032, 10285, 0.63600, 4694.00295, 10190, 0.97569, 15720.83878, 10172, 4.26680, 7.11355, 9921, 6.2099,
        2146.1654, 9761, 0.6810, 155.4204, 8580, 5.9832, 161000.6857, 8513, 1.2987, 6275.9623, 8471, 3.6708, 71430.6956,
        7964, 1.8079, 17260.1547, 7876, 3.0370, 12036.4607, 7465, 1.7551, 5088.6288, 7387, 3.5032, 3154.6871, 7355,
        4.6793, 801.8209, 6963, 0.8330, 9437.7629, 6245, 3.9776, 8827.3903, 6115, 1.8184, 7084.8968, 5696, 2.7843,
        6286.5990, 5612, 4.3869, 14143.4952, 5558, 3.4701, 6279.5527, 5199, 0.1891, 12139.5535, 5161, 1.3328, 1748.0164,
        5115, 0.2831, 5856.4777, 4900, 0.4874, 1194.4470, 4104, 5.3682, 8429.2413, 4094, 2.3985, 19651.0485, 3920,
        6.1683, 10447.3878, 3677, 6.0413, 10213.2855, 3660, 2.5696, 1059.3819, 3595, 1.7088, 2352.8662, 3557, 1.7760,
        6812.7668, 3329, 0.5931, 17789.8456, 3041, 0.4429, 83996.8473, 3005, 2.7398, 1349.8674, 2535, 3.1647, 4690.4798,
        2474, 0.2148, 3.5904, 2366, 0.4847, 8031.0923, 2357, 2.0653, 3340.6124, 2282, 5.2220, 4705.7323, 2189, 5.5559,
        553.5694, 2142, 1.4256, 16730.4637, 2109, 4.1483, 951.7184, 2030, 0.3713, 283.8593, 1992, 5.2221, 12168.0027,
        1986, 5.7747, 6309.3742, 1912, 3.8222, 23581.2582, 1889, 5.3863, 149854.4001, 1790, 2.2149, 13367.9726, 1748,
        4.5605, 135.0651, 1622, 5.9884, 11769.8537, 1508, 4.1957, 6256.7775, 1442, 4.1932, 242.7286, 1435, 3.7236,
        38.0277, 1397, 4.4014, 6681.2249, 1362, 1.8893, 7632.9433, 1250, 1.1305, 5.5229, 1205, 2.6223, 955.5997, 1200,
        1.0035, 632.7837, 1129, 0.1774, 4164.3120, 1083, 0.3273, 103.0928, 1052, 0.9387, 11926.2544, 1050, 5.3591,
        1592.5960, 1033, 6.1998, 6438.4962, 1001, 6.0291, 5746.2713, 980, 0.999, 11371.705, 980, 5.244, 27511.468, 938,
        2.624, 5760.498, 923, 0.483, 522.577, 922, 4.571, 4292.331, 905, 5.337, 6386.169, 862, 4.165, 7058.598, 841,
        3.299, 7234.794, 836, 4.539, 25132.303, 813, 6.112, 4732.031, 812, 6.271, 426.598, 801, 5.821, 28.449, 787,
        0.996, 5643.179, 776, 2.957, 23013.540, 769, 3.121, 7238.676, 758, 3.974, 11499.656, 735, 4.386, 316.392, 731,
        0.607, 11513.883, 719, 3.998, 74.782, 706, 0.323, 263.084, 676, 5.911, 90955.552, 663, 3.665, 17298.182, 653,
        5.791, 18073.705, 630, 4.717, 6836.645, 615, 1.458, 233141.314, 612, 1.075, 19804.827, 596, 3.321, 6283.009,
        596, 2.876, 6283.143, 555, 2.452, 12352.853, 541, 5.392, 419.485, 531, 0.382, 31441.678, 519, 4.065, 6208.294,
        513, 2.361, 10973.556, 494, 5.737, 9917.697, 450, 3.272, 11015.106, 449, 3.653, 206.186, 447, 2.064, 7079.374,
        435, 4.423, 5216.580, 421, 1.906, 245.832, 413, 0.921, 3738.761, 402, 0.840, 20.355, 387, 1.826, 11856.219, 379,
        2.344, 3.881, 374, 2.954, 3128.389, 370, 5.031, 536.805, 365, 1.018, 16200.773, 365, 1.083, 88860.057, 352,
        5.978, 3894.182, 352, 2.056, 244287.600, 351, 3.713, 6290.189, 340, 1.106, 14712.317, 339, 0.978, 8635.942, 339,
        3.202, 5120.601, 333, 0.837, 6496.375, 325, 3.479, 6133.513, 316, 5.089, 21228.392, 316, 1.328, 10873.986, 309,
        3.646, 10.637, 303, 1.802, 35371.887, 296, 3.397, 9225.539, 288, 6.026, 154717.610, 281, 2.585, 14314.168, 262,
        3.856, 266.607, 262, 2.579, 22483.849, 257, 1.561, 23543.231, 255, 3.949, 1990.745, 251, 3.744, 10575.407, 240,
        1.161, 10984.192, 238, 0.106, 7.046, 236, 4.272, 6040.347, 234, 3.577, 10969.965, 211, 3.714, 65147.620, 210,
        0.754, 13521.751, 207, 4.228, 5650.292, 202, 0.814, 170.673, 201, 4.629, 6037.244, 200, 0.381, 6172.870, 199,
        3.933, 6206.810, 199, 5.197, 6262.300, 197, 1.046, 18209.330, 195, 1.070, 5230.807, 195, 4.869, 36.028, 194,
        4.313, 6244.943, 192, 1.229, 709.933, 192, 5.595, 6282.096, 192, 0.602, 6284.056, 189, 3.744, 23.878, 188,
        1.904, 15.252, 188, 0.867, 22003.915, 182, 3.681, 15110.466, 181, 0.491, 1.484, 179, 3.222, 39302.097, 179,
        1.259, 12559.038,
        62833196674749, 0.000000000000, 0.000000000000, 20605886, 2.67823456, 6283.07584999, 430343, 2.635127,
        12566.151700, 42526, 1.59047, 3.52312, 11926, 5.79557, 26.29832, 10898, 2.96618, 1577.34354, 9348, 2.5921,
        18849.2275, 7212, 1.1385, 529.6910, 6777, 1.8747, 398.1490, 6733, 4.4092, 5507.5532, 5903, 2.8880, 5223.6939,
        5598, 2.1747, 155.4204, 4541, 0.3980, 796.2980, 3637, 0.4662, 775.5226, 2896, 2.6471, 7.1135, 2084, 5.3414,
        0.9803, 1910, 1.8463, 5486.7778, 1851, 4.9686, 213.2991, 1729, 2.9912, 6275.9623, 1623, 0.0322, 2544.3144, 1583,
        1.4305, 2146.1654, 1462, 1.2053, 10977.0788, 1246, 2.8343, 1748.0164, 1188, 3.2580, 5088.6288, 1181, 5.2738,
        1194.4470, 1151, 2.0750, 4694.0030, 1064, 0.7661, 553.5694, 997, 1.303, 6286.599, 972, 4.239, 1349.867, 945,
        2.700, 242.729, 858, 5.645, 951.718, 758, 5.301, 2352.866, 639, 2.650, 9437.763, 610, 4.666, 4690.480, 583,
        1.766, 1059.382, 531, 0.909, 3154.687, 522, 5.661, 71430.696, 520, 1.854, 801.821, 504, 1.425, 6438.496, 433,
        0.241, 6812.767, 426, 0.774, 10447.388, 413, 5.240, 7084.897, 374, 2.001, 8031.092, 356, 2.429, 14143.495, 350,
        4.800, 6279.553, 337, 0.888, 12036.461, 337, 3.862, 1592.596, 325, 3.400, 7632.943, 322, 0.616, 8429.241, 318,
        3.188, 4705.732, 297, 6.070, 4292.331, 295, 1.431, 5746.271, 290, 2.325, 20.355, 275, 0.935, 5760.498, 270,
        4.804, 7234.794, 253, 6.223, 6836.645, 228, 5.003, 17789.846, 225, 5.672, 11499.656, 215, 5.202, 11513.883, 208,
        3.955, 10213.286, 208, 2.268, 522.577, 206, 2.224, 5856.478, 206, 2.550, 25132.303, 203, 0.910, 6256.778, 189,
        0.532, 3340.612, 188, 4.735, 83996.847, 179, 1.474, 4164.312, 178, 3.025, 5.523, 177, 3.026, 5753.385, 159,
        4.637, 3.286, 157, 6.124, 5216.580, 155, 3.077, 6681.225, 154, 4.200, 13367.973, 143, 1.191, 3894.182, 138,
        3.093, 135.065, 136, 4.245, 426.598, 134, 5.765, 6040.347, 128, 3.085, 5643.179, 127, 2.092, 6290.189, 125,
        3.077, 11926.254, 125, 3.445, 536.805, 114, 3.244, 12168.003, 112, 2.318, 16730.464, 111, 3.901, 11506.770, 111,
        5.320, 23.878, 105, 3.750, 7860.419, 103, 2.447, 1990.745, 96, 0.82, 3.88, 96, 4.08, 6127.66, 91, 5.42, 206.19,
        91, 0.42, 7079.37, 88, 5.17, 11790.63, 81, 0.34, 9917.70, 80, 3.89, 10973.56, 78, 2.40, 1589.07, 78, 2.58,
        11371.70, 77, 3.98, 955.60, 77, 3.36, 36.03, 76, 1.30, 103.09, 75, 5.18, 10969.97, 75, 4.96, 6496.37, 73, 5.21,
        38.03, 72, 2.65, 6309.37, 70, 5.61, 3738.76, 69, 2.60, 3496.03, 69, 0.39, 15.25, 69, 2.78, 20.78, 65, 1.13,
        7058.60, 64, 4.28, 28.45, 61, 5.63, 10984.19, 60, 0.73, 419.48, 60, 5.28, 10575.41, 58, 5.55, 17298.18, 58,
        3.19, 4732.03,
        5291887, 0.0000000, 0.0000000, 871984, 1.072097, 6283.075850, 30913, 0.86729, 12566.15170, 2734, 0.0530, 3.5231,
        1633, 5.1883, 26.2983, 1575, 3.6846, 155.4204, 954, 0.757, 18849.228, 894, 2.057, 77713.771, 695, 0.827,
        775.523, 506, 4.663, 1577.344, 406, 1.031, 7.114, 381, 3.441, 5573.143, 346, 5.141, 796.298, 317, 6.053,
        5507.553, 302, 1.192, 242.729, 289, 6.117, 529.691, 271, 0.306, 398.149, 254, 2.280, 553.569, 237, 4.381,
        5223.694, 208, 3.754, 0.980, 168, 0.902, 951.718, 153, 5.759, 1349.867, 145, 4.364, 1748.016, 134, 3.721,
        1194.447, 125, 2.948, 6438.496, 122, 2.973, 2146.165, 110, 1.271, 161000.686, 104, 0.604, 3154.687, 100, 5.986,
        6286.599, 92, 4.80, 5088.63, 89, 5.23, 7084.90, 83, 3.31, 213.30, 76, 3.42, 5486.78, 71, 6.19, 4690.48, 68,
        3.43, 4694.00, 65, 1.60, 2544.31, 64, 1.98, 801.82, 61, 2.48, 10977.08, 50, 1.44, 6836.65, 49, 2.34, 1592.60,
        46, 1.31, 4292.33, 46, 3.81, 149854.40, 43, 0.04, 7234.79, 40, 4.94, 7632.94, 39, 1.57, 71430.70, 38, 3.17,
        6309.37, 35, 0.99, 6040.35, 35, 0.67, 1059.38, 31, 3.18, 2352.87, 31, 3.55, 8031.09, 30, 1.92, 10447.39, 30,
        2.52, 6127.66, 28, 4.42, 9437.76, 28, 2.71, 3894.18, 27, 0.67, 25132.30, 26, 5.27, 6812.77, 25, 0.55, 6279.55,
        23, 1.38, 4705.73, 22, 0.64, 6256.78, 20, 6.07, 640.88,
        28923, 5.84384, 6283.07585, 3496, 0.0000, 0.0000, 1682, 5.4877, 12566.1517, 296, 5.196, 155.420, 129, 4.722,
        3.523, 71, 5.30, 18849.23, 64, 5.97, 242.73, 40, 3.79, 553.57,
        11408, 3.14159, 0.00000, 772, 4.134, 6283.076, 77, 3.84, 12566.15, 42, 0.42, 155.42,
        88, 3.14, 0.00, 17, 2.77, 6283.08, 5, 2.01, 155.42, 3, 2.21, 12566.15,
        27962, 3.19870, 84334.66158, 10164, 5.42249, 5507.55324, 8045, 3.8801, 5223.6939, 4381, 3.7044, 2352.8662, 3193,
        4.0003, 1577.3435, 2272, 3.9847, 1047.7473, 1814, 4.9837, 6283.0758, 1639, 3.5646, 5856.4777, 1444, 3.7028,
        9437.7629, 1430, 3.4112, 10213.2855, 1125, 4.8282, 14143.4952, 1090, 2.0857, 6812.7668, 1037, 4.0566,
        71092.8814, 971, 3.473, 4694.003, 915, 1.142, 6620.890, 878, 4.440, 5753.385, 837, 4.993, 7084.897, 770, 5.554,
        167621.576, 719, 3.602, 529.691, 692, 4.326, 6275.962, 558, 4.410, 7860.419, 529, 2.484, 4705.732, 521, 6.250,
        18073.705,
        903, 3.897, 5507.553, 618, 1.730, 5223.694, 380, 5.244, 2352.866,
        166, 1.627, 84334.662,
        10001398880, 0.00000000000, 0.00000000000, 167069963, 3.098463508, 6283.075849991, 1395602, 3.0552461,
        12566.1517000, 308372, 5.198467, 77713.771468, 162846, 1.173877, 5753.384885, 157557, 2.846852, 7860.419392,
        92480, 5.45292, 11506.76977, 54244, 4.56409, 3930.20970, 47211, 3.66100, 5884.92685, 34598, 0.96369, 5507.55324,
        32878, 5.89984, 5223.69392, 30678, 0.29867, 5573.14280, 24319, 4.27350, 11790.62909, 21183, 5.84715, 1577.34354,
        18575, 5.02194, 10977.07880, 17484, 3.01194, 18849.22755, 10984, 5.05511, 5486.77784, 9832, 0.8868, 6069.7768,
        8650, 5.6896, 15720.8388, 8583, 1.2708, 161000.6857, 6490, 0.2725, 17260.1547, 6292, 0.9218, 529.6910, 5706,
        2.0137, 83996.8473, 5574, 5.2416, 71430.6956, 4938, 3.2450, 2544.3144, 4696, 2.5781, 775.5226, 4466, 5.5372,
        9437.7629, 4252, 6.0111, 6275.9623, 3897, 5.3607, 4694.0030, 3825, 2.3926, 8827.3903, 3749, 0.8295, 19651.0485,
        3696, 4.9011, 12139.5535, 3566, 1.6747, 12036.4607, 3454, 1.8427, 2942.4634, 3319, 0.2437, 7084.8968, 3192,
        0.1837, 5088.6288, 3185, 1.7778, 398.1490, 2846, 1.2134, 6286.5990, 2779, 1.8993, 6279.5527, 2628, 4.5890,
        10447.3878, 2460, 3.7866, 8429.2413, 2393, 4.9960, 5856.4777, 2359, 0.2687, 796.2980, 2329, 2.8078, 14143.4952,
        2210, 1.9500, 3154.6871, 2035, 4.6527, 2146.1654, 1951, 5.3823, 2352.8662, 1883, 0.6731, 149854.4001, 1833,
        2.2535, 23581.2582, 1796, 0.1987, 6812.7668, 1731, 6.1520, 16730.4637, 1717, 4.4332, 10213.2855, 1619, 5.2316,
        17789.8456, 1381, 5.1896, 8031.0923, 1364, 3.6852, 4705.7323, 1314, 0.6529, 13367.9726, 1041, 4.3329,
        11769.8537, 1017, 1.5939, 4690.4798, 998, 4.201, 6309.374, 966, 3.676, 27511.468, 874, 6.064, 1748.016, 779,
        3.674, 12168.003, 771, 0.312, 7632.943, 756, 2.626, 6256.778, 746, 5.648, 11926.254, 693, 2.924, 6681.225, 680,
        1.423, 23013.540, 674, 0.563, 3340.612, 663, 5.661, 11371.705, 659, 3.136, 801.821, 648, 2.650, 19804.827, 615,
        3.029, 233141.314, 612, 5.134, 1194.447, 563, 4.341, 90955.552, 552, 2.091, 17298.182, 534, 5.100, 31441.678,
        531, 2.407, 11499.656, 523, 4.624, 6438.496, 513, 5.324, 11513.883, 477, 0.256, 11856.219, 461, 1.722, 7234.794,
        458, 3.766, 6386.169, 458, 4.466, 5746.271, 423, 1.055, 5760.498, 422, 1.557, 7238.676, 415, 2.599, 7058.598,
        401, 3.030, 1059.382, 397, 1.201, 1349.867, 379, 4.907, 4164.312, 360, 5.707, 5643.179, 352, 3.626, 244287.600,
        348, 0.761, 10973.556, 342, 3.001, 4292.331, 336, 4.546, 4732.031, 334, 3.138, 6836.645, 324, 4.164, 9917.697,
        316, 1.691, 11015.106, 307, 0.238, 35371.887, 298, 1.306, 6283.143, 298, 1.750, 6283.009, 293, 5.738, 16200.773,
        286, 5.928, 14712.317, 281, 3.515, 21228.392, 280, 5.663, 8635.942, 277, 0.513, 26.298, 268, 4.207, 18073.705,
        266, 0.900, 12352.853, 260, 2.962, 25132.303, 255, 2.477, 6208.294, 242, 2.800, 709.933, 231, 1.054, 22483.849,
        229, 1.070, 14314.168, 216, 1.314, 154717.610, 215, 6.038, 10873.986, 200, 0.561, 7079.374, 198, 2.614, 951.718,
        197, 4.369, 167283.762, 186, 2.861, 5216.580, 183, 1.660, 39302.097, 183, 5.912, 3738.761, 175, 2.145, 6290.189,
        173, 2.168, 10575.407, 171, 3.702, 1592.596, 171, 1.343, 3128.389, 164, 5.550, 6496.375, 164, 5.856, 10984.192,
        161, 1.998, 10969.965, 161, 1.909, 6133.513, 157, 4.955, 25158.602, 154, 6.216, 23543.231, 153, 5.357,
        13521.751, 150, 5.770, 18209.330, 150, 5.439, 155.420, 139, 1.778, 9225.539, 139, 1.626, 5120.601, 128, 2.460,
        13916.019, 123, 0.717, 143571.324, 122, 2.654, 88860.057, 121, 4.414, 3894.182, 121, 1.192, 3.523, 120, 4.030,
        553.569, 119, 1.513, 17654.781, 117, 3.117, 14945.316, 113, 2.698, 6040.347, 110, 3.085, 43232.307, 109, 0.998,
        955.600, 108, 2.939, 17256.632, 107, 5.285, 65147.620, 103, 0.139, 11712.955, 103, 5.850, 213.299, 102, 3.046,
        6037.244, 101, 2.842, 8662.240, 100, 3.626, 6262.300, 98, 2.36, 6206.81, 98, 5.11, 6172.87, 98, 2.00, 15110.47,
        97, 2.67, 5650.29, 97, 2.75, 6244.94, 96, 4.02, 6282.10, 96, 5.31, 6284.06, 92, 0.10, 29088.81, 85, 3.26,
        20426.57, 84, 2.60, 28766.92, 81, 3.58, 10177.26, 80, 5.81, 5230.81, 78, 2.53, 16496.36, 77, 4.06, 6127.66, 73,
        0.04, 5481.25, 72, 5.96, 12559.04, 72, 5.92, 4136.91, 71, 5.49, 22003.91, 70, 3.41, 7.11, 69, 0.62, 11403.68,
        69, 3.90, 1589.07, 69, 1.96, 12416.59, 69, 4.51, 426.60, 67, 1.61, 11087.29, 66, 4.50, 47162.52, 66, 5.08,
        283.86, 66, 4.32, 16858.48, 65, 1.04, 6062.66, 64, 1.59, 18319.54, 63, 5.70, 45892.73, 63, 4.60, 66567.49, 63,
        3.82, 13517.87, 62, 2.62, 11190.38, 61, 1.54, 33019.02, 60, 5.58, 10344.30, 60, 5.38, 316428.23, 60, 5.78,
        632.78, 59, 6.12, 9623.69, 57, 0.16, 17267.27, 57, 3.86, 6076.89, 57, 1.98, 7668.64, 56, 4.78, 20199.09, 55,
        4.56, 18875.53, 55, 3.51, 17253.04, 54, 3.07, 226858.24, 54, 4.83, 18422.63, 53, 5.02, 12132.44, 52, 3.63,
        5333.90, 52, 0.97, 155427.54, 51, 3.36, 20597.24, 50, 0.99, 11609.86, 50, 2.21, 1990.75, 48, 1.62, 12146.67, 48,
        1.17, 12569.67, 47, 4.62, 5436.99, 47, 1.81, 12562.63, 47, 0.59, 21954.16, 47, 0.76, 7342.46, 46, 0.27, 4590.91,
        46, 3.77, 156137.48, 45, 5.66, 10454.50, 44, 5.84, 3496.03, 43, 0.24, 17996.03, 41, 5.93, 51092.73, 41, 4.21,
        12592.45, 40, 5.14, 1551.05, 40, 5.28, 15671.08, 39, 3.69, 18052.93, 39, 4.94, 24356.78, 38, 2.72, 11933.37, 38,
        5.23, 7477.52, 38, 4.99, 9779.11, 37, 3.70, 9388.01, 37, 4.44, 4535.06, 36, 2.16, 28237.23, 36, 2.54, 242.73,
        36, 0.22, 5429.88, 35, 6.15, 19800.95, 35, 2.92, 36949.23, 34, 5.63, 2379.16, 34, 5.73, 16460.33, 34, 5.11,
        5849.36, 33, 6.19, 6268.85,
        10301861, 1.10748970, 6283.07584999, 172124, 1.064423, 12566.151700, 70222, 3.14159, 0.00000, 3235, 1.0217,
        18849.2275, 3080, 2.8435, 5507.5532, 2497, 1.3191, 5223.6939, 1849, 1.4243, 1577.3435, 1008, 5.9138, 10977.0788,
        865, 1.420, 6275.962, 863, 0.271, 5486.778, 507, 1.686, 5088.629, 499, 6.014, 6286.599, 467, 5.987, 529.691,
        440, 0.518, 4694.003, 410, 1.084, 9437.763, 387, 4.750, 2544.314, 375, 5.071, 796.298, 352, 0.023, 83996.847,
        344, 0.949, 71430.696, 341, 5.412, 775.523, 322, 6.156, 2146.165, 286, 5.484, 10447.388, 284, 3.420, 2352.866,
        255, 6.132, 6438.496, 252, 0.243, 398.149, 243, 3.092, 4690.480, 225, 3.689, 7084.897, 220, 4.952, 6812.767,
        219, 0.420, 8031.092, 209, 1.282, 1748.016, 193, 5.314, 8429.241, 185, 1.820, 7632.943, 175, 3.229, 6279.553,
        173, 1.537, 4705.732, 158, 4.097, 11499.656, 158, 5.539, 3154.687, 150, 3.633, 11513.883, 148, 3.222, 7234.794,
        147, 3.653, 1194.447, 144, 0.817, 14143.495, 135, 6.151, 5746.271, 134, 4.644, 6836.645, 128, 2.693, 1349.867,
        123, 5.650, 5760.498, 118, 2.577, 13367.973, 113, 3.357, 17789.846, 110, 4.497, 4292.331, 108, 5.828, 12036.461,
        102, 5.621, 6256.778, 99, 1.14, 1059.38, 98, 0.66, 5856.48, 93, 2.32, 10213.29, 92, 0.77, 16730.46, 88, 1.50,
        11926.25, 86, 1.42, 5753.38, 85, 0.66, 155.42, 81, 1.64, 6681.22, 80, 4.11, 951.72, 66, 4.55, 5216.58, 65, 0.98,
        25132.30, 64, 4.19, 6040.35, 64, 0.52, 6290.19, 63, 1.51, 5643.18, 59, 6.18, 4164.31, 57, 2.30, 10973.56, 55,
        2.32, 11506.77, 55, 2.20, 1592.60, 55, 5.27, 3340.61, 54, 5.54, 553.57, 53, 5.04, 9917.70, 53, 0.92, 11371.70,
        52, 3.98, 17298.18, 52, 3.60, 10969.97, 49, 5.91, 3894.18, 49, 2.51, 6127.66, 48, 1.67, 12168.00, 46, 0.31,
        801.82, 42, 3.70, 10575.41, 42, 4.05, 10984.19, 40, 2.17, 7860.42, 40, 4.17, 26.30, 38, 5.82, 7058.60, 37, 3.39,
        6496.37, 36, 1.08, 6309.37, 36, 5.34, 7079.37, 34, 3.62, 11790.63, 32, 0.32, 16200.77, 31, 4.24, 3738.76, 29,
        4.55, 11856.22, 29, 1.26, 8635.94, 27, 3.45, 5884.93, 26, 5.08, 10177.26, 26, 5.38, 21228.39, 24, 2.26,
        11712.96, 24, 1.05, 242.73, 24, 5.59, 6069.78, 23, 3.63, 6284.06, 23, 1.64, 4732.03, 22, 3.46, 213.30, 21, 1.05,
        3496.03, 21, 3.92, 13916.02, 21, 4.01, 5230.81, 20, 5.16, 12352.85, 20, 0.69, 1990.75, 19, 2.73, 6062.66, 19,
        5.01, 11015.11, 18, 6.04, 6283.01, 18, 2.85, 7238.68, 18, 5.60, 6283.14, 18, 5.16, 17253.04, 18, 2.54, 14314.17,
        17, 1.58, 7.11, 17, 0.98, 3930.21, 17, 4.75, 17267.27, 16, 2.19, 6076.89, 16, 2.19, 18073.70, 16, 6.12, 3.52,
        16, 4.61, 9623.69, 16, 3.40, 16496.36, 15, 0.19, 9779.11, 15, 5.30, 13517.87, 15, 4.26, 3128.39, 15, 0.81,
        709.93, 14, 0.50, 25158.60, 14, 4.38, 4136.91, 13, 0.98, 65147.62, 13, 3.31, 154717.61, 13, 2.11, 1589.07, 13,
        1.92, 22483.85, 12, 6.03, 9225.54, 12, 1.53, 12559.04, 12, 5.82, 6282.10, 12, 5.61, 5642.20, 12, 2.38,
        167283.76, 12, 0.39, 12132.44, 12, 3.98, 4686.89, 12, 5.81, 12569.67, 12, 0.56, 5849.36, 11, 0.45, 6172.87, 11,
        5.80, 16858.48, 11, 6.22, 12146.67, 11, 2.27, 5429.88,
        435939, 5.784551, 6283.075850, 12363, 5.57935, 12566.15170, 1234, 3.1416, 0.0000, 879, 3.628, 77713.771, 569,
        1.870, 5573.143, 330, 5.470, 18849.228, 147, 4.480, 5507.553, 110, 2.842, 161000.686, 101, 2.815, 5223.694, 85,
        3.11, 1577.34, 65, 5.47, 775.52, 61, 1.38, 6438.50, 50, 4.42, 6286.60, 47, 3.66, 7084.90, 46, 5.39, 149854.40,
        42, 0.90, 10977.08, 40, 3.20, 5088.63, 35, 1.81, 5486.78, 32, 5.35, 3154.69, 30, 3.52, 796.30, 29, 4.62,
        4690.48, 28, 1.84, 4694.00, 27, 3.14, 71430.70, 27, 6.17, 6836.65, 26, 1.42, 2146.17, 25, 2.81, 1748.02, 24,
        2.18, 155.42, 23, 4.76, 7234.79, 21, 3.38, 7632.94, 21, 0.22, 4705.73, 20, 4.22, 1349.87, 20, 2.01, 1194.45, 20,
        4.58, 529.69, 19, 1.59, 6309.37, 18, 5.70, 6040.35, 18, 6.03, 4292.33, 17, 2.90, 9437.76, 17, 2.00, 8031.09, 17,
        5.78, 83996.85, 16, 0.05, 2544.31, 15, 0.95, 6127.66, 14, 0.36, 10447.39, 14, 1.48, 2352.87, 13, 0.77, 553.57,
        13, 5.48, 951.72, 13, 5.27, 6279.55, 13, 3.76, 6812.77, 11, 5.41, 6256.78, 10, 0.68, 1592.60, 10, 4.95, 398.15,
        10, 1.15, 3894.18, 10, 5.20, 244287.60, 10, 1.94, 11856.22, 9, 5.39, 25132.30, 8, 6.18, 1059.38, 8, 0.69,
        8429.24, 8, 5.85, 242.73, 7, 5.26, 14143.50, 7, 0.52, 801.82, 6, 2.24, 8635.94, 6, 4.00, 13367.97, 6, 2.77,
        90955.55, 6, 5.17, 7058.60, 5, 1.46, 233141.31, 5, 4.13, 7860.42, 5, 3.91, 26.30, 5, 3.89, 12036.46, 5, 5.58,
        6290.19, 5, 5.54, 1990.75, 5, 0.83, 11506.77, 5, 6.22, 6681.22, 4, 5.26, 10575.41, 4, 1.91, 7477.52, 4, 0.43,
        10213.29, 4, 1.09, 709.93, 4, 5.09, 11015.11, 4, 4.22, 88860.06, 4, 3.57, 7079.37, 4, 1.98, 6284.06, 4, 3.93,
        10973.56, 4, 6.18, 9917.70, 4, 0.36, 10177.26, 4, 2.75, 3738.76, 4, 3.33, 5643.18, 4, 5.36, 25158.60,
        14459, 4.27319, 6283.07585, 673, 3.917, 12566.152, 77, 0.00, 0.00, 25, 3.73, 18849.23, 4, 2.80, 6286.60,
        386, 2.564, 6283.076, 31, 2.27, 12566.15, 5, 3.44, 5573.14, 2, 2.05, 18849.23, 1, 2.06, 77713.77, 1, 4.41,
        161000.69, 1, 3.82, 149854.40, 1, 4.08, 6127.66, 1, 5.26, 6438.50,
        9, 1.22, 6283.08, 1, 0.66, 12566.15
      ],
      XL1:[
        [22639.586, 0.78475822, 8328.691424623, 1.5229241, 25.0719, -0.123598, 4586.438, 0.1873974, 7214.06286536, -2.184756, -18.860, 0.08280, 2369.914, 2.5429520, 15542.75428998, -0.661832, 6.212, -0.04080, 769.026, 3.140313, 16657.38284925, 3.04585, 50.144, -0.2472, 666.418, 1.527671, 628.30195521, -0.02664, 0.062, -0.0054, 411.596, 4.826607, 16866.9323150, -1.28012, -1.07, -0.0059, 211.656, 4.115028, -1114.6285593, -3.70768, -43.93, 0.2064, 205.436, 0.230523, 6585.7609101, -2.15812, -18.92, 0.0882, 191.956, 4.898507, 23871.4457146, 0.86109, 31.28, -0.164, 164.729, 2.586078, 14914.4523348, -0.6352, 6.15, -0.035, 147.321, 5.45530, -7700.3894694, -1.5496, -25.01, 0.118, 124.988, 0.48608, 7771.3771450, -0.3309, 3.11, -0.020, 109.380, 3.88323, 8956.9933798, 1.4963, 25.13, -0.129, 55.177, 5.57033, -1324.1780250, 0.6183, 7.3, -0.035, 45.100, 0.89898, 25195.623740, 0.2428, 24.0, -0.129, 39.533, 3.81213, -8538.240890, 2.8030, 26.1, -0.118, 38.430, 4.30115, 22756.817155, -2.8466, -12.6, 0.042, 36.124, 5.49587, 24986.074274, 4.5688, 75.2, -0.371, 30.773, 1.94559, 14428.125731, -4.3695, -37.7, 0.166, 28.397, 3.28586, 7842.364821, -2.2114, -18.8, 0.077, 24.358, 5.64142, 16171.056245, -0.6885, 6.3, -0.046, 18.585, 4.41371, -557.314280, -1.8538, -22.0, 0.10, 17.954, 3.58454, 8399.679100, -0.3576, 3.2, -0.03, 14.530, 4.9416, 23243.143759, 0.888, 31.2, -0.16, 14.380, 0.9709, 32200.137139, 2.384, 56.4, -0.29, 14.251, 5.7641, -2.301200, 1.523, 25.1, -0.12, 13.899, 0.3735, 31085.508580, -1.324, 12.4, -0.08, 13.194, 1.7595, -9443.319984, -5.231, -69.0, 0.33, 9.679, 3.0997, -16029.080894, -3.072, -50.1, 0.24, 9.366, 0.3016, 24080.995180, -3.465, -19.9, 0.08, 8.606, 4.1582, -1742.930514, -3.681, -44.0, 0.21, 8.453, 2.8416, 16100.068570, 1.192, 28.2, -0.14, 8.050, 2.6292, 14286.150380, -0.609, 6.1, -0.03, 7.630, 6.2388, 17285.684804, 3.019, 50.2, -0.25, 7.447, 1.4845, 1256.603910, -0.053, 0.1, -0.01, 7.371, 0.2736, 5957.458955, -2.131, -19.0, 0.09, 7.063, 5.6715, 33.757047, -0.308, -3.6, 0.02, 6.383, 4.7843, 7004.513400, 2.141, 32.4, -0.16, 5.742, 2.6572, 32409.686605, -1.942, 5, -0.05, 4.374, 4.3443, 22128.51520, -2.820, -13, 0.05, 3.998, 3.2545, 33524.31516, 1.766, 49, -0.25, 3.210, 2.2443, 14985.44001, -2.516, -16, 0.06, 2.915, 1.7138, 24499.74767, 0.834, 31, -0.17, 2.732, 1.9887, 13799.82378, -4.343, -38, 0.17, 2.568, 5.4122, -7072.08751, -1.576, -25, 0.11, 2.521, 3.2427, 8470.66678, -2.238, -19, 0.07, 2.489, 4.0719, -486.32660, -3.734, -44, 0.20, 2.146, 5.6135, -1952.47998, 0.645, 7, -0.03, 1.978, 2.7291, 39414.20000, 0.199, 37, -0.21, 1.934, 1.5682, 33314.76570, 6.092, 100, -0.5, 1.871, 0.4166, 30457.20662, -1.297, 12, -0.1, 1.753, 2.0582, -8886.00570, -3.38, -47, 0.2, 1.437, 2.386, -695.87607, 0.59, 7, 0, 1.373, 3.026, -209.54947, 4.33, 51, -0.2, 1.262, 5.940, 16728.37052, 1.17, 28, -0.1, 1.224, 6.172, 6656.74859, -4.04, -41, 0.2, 1.187, 5.873, 6099.43431, -5.89, -63, 0.3, 1.177, 1.014, 31571.83518, 2.41, 56, -0.3, 1.162, 3.840, 9585.29534, 1.47, 25, -0.1, 1.143, 5.639, 8364.73984, -2.18, -19, 0.1, 1.078, 1.229, 70.98768, -1.88, -22, 0.1, 1.059, 3.326, 40528.82856, 3.91, 81, -0.4, 0.990, 5.013, 40738.37803, -0.42, 30, -0.2, 0.948, 5.687, -17772.01141, -6.75, -94, 0.5, 0.876, 0.298, -0.35232, 0, 0, 0, 0.822, 2.994, 393.02097, 0, 0, 0, 0.788, 1.836, 8326.39022, 3.05, 50, -0.2, 0.752, 4.985, 22614.84180, 0.91, 31, -0.2, 0.740, 2.875, 8330.99262, 0, 0, 0, 0.669, 0.744, -24357.77232, -4.60, -75, 0.4, 0.644, 1.314, 8393.12577, -2.18, -19, 0.1, 0.639, 5.888, 575.33849, 0, 0, 0, 0.635, 1.116, 23385.11911, -2.87, -13, 0, 0.584, 5.197, 24428.75999, 2.71, 53, -0.3, 0.583, 3.513, -9095.55517, 0.95, 4, 0, 0.572, 6.059, 29970.88002, -5.03, -32, 0.1, 0.565, 2.960, 0.32863, 1.52, 25, -0.1, 0.561, 4.001, -17981.56087, -2.43, -43, 0.2, 0.557, 0.529, 7143.07519, -0.30, 3, 0, 0.546, 2.311, 25614.37623, 4.54, 75, -0.4, 0.536, 4.229, 15752.30376, -4.99, -45, 0.2, 0.493, 3.316, -8294.9344, -1.83, -29, 0.1, 0.491, 1.744, 8362.4485, 1.21, 21, -0.1, 0.478, 1.803, -10071.6219, -5.20, -69, 0.3, 0.454, 0.857, 15333.2048, 3.66, 57, -0.3, 0.445, 2.071, 8311.7707, -2.18, -19, 0.1, 0.426, 0.345, 23452.6932, -3.44, -20, 0.1, 0.420, 4.941, 33733.8646, -2.56, -2, 0, 0.413, 1.642, 17495.2343, -1.31, -1, 0, 0.404, 1.458, 23314.1314, -0.99, 9, -0.1, 0.395, 2.132, 38299.5714, -3.51, -6, 0, 0.382, 2.700, 31781.3846, -1.92, 5, 0, 0.375, 4.827, 6376.2114, 2.17, 32, -0.2, 0.361, 3.867, 16833.1753, -0.97, 3, 0, 0.358, 5.044, 15056.4277, -4.40, -38, 0.2, 0.350, 5.157, -8257.7037, -3.40, -47, 0.2, 0.344, 4.233, 157.7344, 0, 0, 0, 0.340, 2.672, 13657.8484, -0.58, 6, 0, 0.329, 5.610, 41853.0066, 3.29, 74, -0.4, 0.325, 5.895, -39.8149, 0, 0, 0, 0.309, 4.387, 21500.2132, -2.79, -13, 0.1, 0.302, 1.278, 786.0419, 0, 0, 0, 0.302, 5.341, -24567.3218, -0.27, -24, 0.1, 0.301, 1.045, 5889.8848, -1.57, -12, 0, 0.294, 4.201, -2371.2325, -3.65, -44, 0.2, 0.293, 3.704, 21642.1886, -6.55, -57, 0.2, 0.290, 4.069, 32828.4391, 2.36, 56, -0.3, 0.289, 3.472, 31713.8105, -1.35, 12, -0.1, 0.285, 5.407, -33.7814, 0.31, 4, 0, 0.283, 5.998, -16.9207, -3.71, -44, 0.2, 0.283, 2.772, 38785.8980, 0.23, 37, -0.2, 0.274, 5.343, 15613.7420, -2.54, -16, 0.1, 0.263, 3.997, 25823.9257, 0.22, 24, -0.1, 0.254, 0.600, 24638.3095, -1.61, 2, 0, 0.253, 1.344, 6447.1991, 0.29, 10, -0.1, 0.250, 0.887, 141.9754, -3.76, -44, 0.2, 0.247, 0.317, 5329.1570, -2.10, -19, 0.1, 0.245, 0.141, 36.0484, -3.71, -44, 0.2, 0.231, 2.287, 14357.1381, -2.49, -16, 0.1, 0.227, 5.158, 2.6298, 0, 0, 0, 0.219, 5.085, 47742.8914, 1.72, 63, -0.3, 0.211, 2.145, 6638.7244, -2.18, -19, 0.1, 0.201, 4.415, 39623.7495, -4.13, -14, 0, 0.194, 2.091, 588.4927, 0, 0, 0, 0.193, 3.057, -15400.7789, -3.10, -50, 0, 0.186, 5.598, 16799.3582, -0.72, 6, 0, 0.185, 3.886, 1150.6770, 0, 0, 0, 0.183, 1.619, 7178.0144, 1.52, 25, 0, 0.181, 2.635, 8328.3391, 1.52, 25, 0, 0.181, 2.077, 8329.0437, 1.52, 25, 0, 0.179, 3.215, -9652.8694, -0.90, -18, 0, 0.176, 1.716, -8815.0180, -5.26, -69, 0, 0.175, 5.673, 550.7553, 0, 0, 0, 0.170, 2.060, 31295.0580, -5.6, -39, 0, 0.167, 1.239, 7211.7617, -0.7, 6, 0, 0.165, 4.499, 14967.4158, -0.7, 6, 0, 0.164, 3.595, 15540.4531, 0.9, 31, 0, 0.164, 4.237, 522.3694, 0, 0, 0, 0.163, 4.633, 15545.0555, -2.2, -19, 0, 0.161, 0.478, 6428.0209, -2.2, -19, 0, 0.158, 2.03, 13171.5218, -4.3, -38, 0, 0.157, 2.28, 7216.3641, -3.7, -44, 0, 0.154, 5.65, 7935.6705, 1.5, 25, 0, 0.152, 0.46, 29828.9047, -1.3, 12, 0, 0.151, 1.19, -0.7113, 0, 0, 0, 0.150, 1.42, 23942.4334, -1.0, 9, 0, 0.144, 2.75, 7753.3529, 1.5, 25, 0, 0.137, 2.08, 7213.7105, -2.2, -19, 0, 0.137, 1.44, 7214.4152, -2.2, -19, 0, 0.136, 4.46, -1185.6162, -1.8, -22, 0, 0.136, 3.03, 8000.1048, -2.2, -19, 0, 0.134, 2.83, 14756.7124, -0.7, 6, 0, 0.131, 5.05, 6821.0419, -2.2, -19, 0, 0.128, 5.99, -17214.6971, -4.9, -72, 0, 0.127, 5.35, 8721.7124, 1.5, 25, 0, 0.126, 4.49, 46628.2629, -2.0, 19, 0, 0.125, 5.94, 7149.6285, 1.5, 25, 0, 0.124, 1.09, 49067.0695, 1.1, 55, 0, 0.121, 2.88, 15471.7666, 1.2, 28, 0, 0.111, 3.92, 41643.4571, 7.6, 125, -1, 0.110, 1.96, 8904.0299, 1.5, 25, 0, 0.106, 3.30, -18.0489, -2.2, -19, 0, 0.105, 2.30, -4.9310, 1.5, 25, 0, 0.104, 2.22, -6.5590, -1.9, -22, 0, 0.101, 1.44, 1884.9059, -0.1, 0, 0, 0.100, 5.92, 5471.1324, -5.9, -63, 0, 0.099, 1.12, 15149.7333, -0.7, 6, 0, 0.096, 4.73, 15508.9972, -0.4, 10, 0, 0.095, 5.18, 7230.9835, 1.5, 25, 0, 0.093, 3.37, 39900.5266, 3.9, 81, 0, 0.092, 2.01, 25057.0619, 2.7, 53, 0, 0.092, 1.21, -79.6298, 0, 0, 0, 0.092, 1.65, -26310.2523, -4.0, -68, 0, 0.091, 1.01, 42062.5561, -1.0, 23, 0, 0.090, 6.10, 29342.5781, -5.0, -32, 0, 0.090, 4.43, 15542.4020, -0.7, 6, 0, 0.090, 3.80, 15543.1066, -0.7, 6, 0, 0.089, 4.15, 6063.3859, -2.2, -19, 0, 0.086, 4.03, 52.9691, 0, 0, 0, 0.085, 0.49, 47952.4409, -2.6, 11, 0, 0.085, 1.60, 7632.8154, 2.1, 32, 0, 0.084, 0.22, 14392.0773, -0.7, 6, 0, 0.083, 6.22, 6028.4466, -4.0, -41, 0, 0.083, 0.63, -7909.9389, 2.8, 26, 0, 0.083, 5.20, -77.5523, 0, 0, 0, 0.082, 2.74, 8786.1467, -2.2, -19, 0, 0.080, 2.43, 9166.5428, -2.8, -26, 0, 0.080, 3.70, -25405.1732, 4.1, 27, 0, 0.078, 5.68, 48857.5200, 5.4, 106, -1, 0.077, 1.85, 8315.5735, -2.2, -19, 0, 0.075, 5.46, -18191.1103, 1.9, 8, 0, 0.075, 1.41, -16238.6304, 1.3, 1, 0, 0.074, 5.06, 40110.0761, -0.4, 30, 0, 0.072, 2.10, 64.4343, -3.7, -44, 0, 0.071, 2.17, 37671.2695, -3.5, -6, 0, 0.069, 1.71, 16693.4313, -0.7, 6, 0, 0.069, 3.33, -26100.7028, -8.3, -119, 1, 0.068, 1.09, 8329.4028, 1.5, 25, 0, 0.068, 3.62, 8327.9801, 1.5, 25, 0, 0.068, 2.41, 16833.1509, -1.0, 3, 0, 0.067, 3.40, 24709.2971, -3.5, -20, 0, 0.067, 1.65, 8346.7156, -0.3, 3, 0, 0.066, 2.61, 22547.2677, 1.5, 39, 0, 0.066, 3.50, 15576.5113, -1.0, 3, 0, 0.065, 5.76, 33037.9886, -2.0, 5, 0, 0.065, 4.58, 8322.1325, -0.3, 3, 0, 0.065, 6.20, 17913.9868, 3.0, 50, 0, 0.065, 1.50, 22685.8295, -1.0, 9, 0, 0.065, 2.37, 7180.3058, -1.9, -15, 0, 0.064, 1.06, 30943.5332, 2.4, 56, 0, 0.064, 1.89, 8288.8765, 1.5, 25, 0, 0.064, 4.70, 6.0335, 0.3, 4, 0, 0.063, 2.83, 8368.5063, 1.5, 25, 0, 0.063, 5.66, -2580.7819, 0.7, 7, 0, 0.062, 3.78, 7056.3285, -2.2, -19, 0, 0.061, 1.49, 8294.9100, 1.8, 29, 0, 0.061, 0.12, -10281.1714, -0.9, -18, 0, 0.061, 3.06, -8362.4729, -1.2, -21, 0, 0.061, 4.43, 8170.9571, 1.5, 25, 0, 0.059, 5.78, -13.1179, -3.7, -44, 0, 0.059, 5.97, 6625.5702, -2.2, -19, 0, 0.058, 5.01, -0.5080, -0.3, 0, 0, 0.058, 2.73, 7161.0938, -2.2, -19, 0, 0.057, 0.19, 7214.0629, -2.2, -19, 0, 0.057, 4.00, 22199.5029, -4.7, -35, 0, 0.057, 5.38, 8119.1420, 5.8, 76, 0, 0.056, 1.07, 7542.6495, 1.5, 25, 0, 0.056, 0.28, 8486.4258, 1.5, 25, 0, 0.054, 4.19, 16655.0816, 4.6, 75, 0, 0.053, 0.72, 7267.0320, -2.2, -19, 0, 0.053, 3.12, 12.6192, 0.6, 7, 0, 0.052, 2.99, -32896.013, -1.8, -49, 0, 0.052, 3.46, 1097.708, 0, 0, 0, 0.051, 5.37, -6443.786, -1.6, -25, 0, 0.051, 1.35, 7789.401, -2.2, -19, 0, 0.051, 5.83, 40042.502, 0.2, 38, 0, 0.051, 3.63, 9114.733, 1.5, 25, 0, 0.050, 1.51, 8504.484, -2.5, -22, 0, 0.050, 5.23, 16659.684, 1.5, 25, 0, 0.050, 1.15, 7247.820, -2.5, -23, 0, 0.047, 0.25, -1290.421, 0.3, 0, 0, 0.047, 4.67, -32686.464, -6.1, -100, 0, 0.047, 3.49, 548.678, 0, 0, 0, 0.047, 2.37, 6663.308, -2.2, -19, 0, 0.046, 0.98, 1572.084, 0, 0, 0, 0.046, 2.04, 14954.262, -0.7, 6, 0, 0.046, 3.72, 6691.693, -2.2, -19, 0, 0.045, 6.19, -235.287, 0, 0, 0, 0.044, 2.96, 32967.001, -0.1, 27, 0, 0.044, 3.82, -1671.943, -5.6, -66, 0, 0.043, 5.82, 1179.063, 0, 0, 0, 0.043, 0.07, 34152.617, 1.7, 49, 0, 0.043, 3.71, 6514.773, -0.3, 0, 0, 0.043, 5.62, 15.732, -2.5, -23, 0, 0.043, 5.80, 8351.233, -2.2, -19, 0, 0.042, 0.27, 7740.199, 1.5, 25, 0, 0.042, 6.14, 15385.020, -0.7, 6, 0, 0.042, 6.13, 7285.051, -4.1, -41, 0, 0.041, 1.27, 32757.451, 4.2, 78, 0, 0.041, 4.46, 8275.722, 1.5, 25, 0, 0.040, 0.23, 8381.661, 1.5, 25, 0, 0.040, 5.87, -766.864, 2.5, 29, 0, 0.040, 1.66, 254.431, 0, 0, 0, 0.040, 0.40, 9027.981, -0.4, 0, 0, 0.040, 2.96, 7777.936, 1.5, 25, 0, 0.039, 4.67, 33943.068, 6.1, 100, 0, 0.039, 3.52, 8326.062, 1.5, 25, 0, 0.039, 3.75, 21013.887, -6.5, -57, 0, 0.039, 5.60, 606.978, 0, 0, 0, 0.039, 1.19, 8331.321, 1.5, 25, 0, 0.039, 2.84, 7211.433, -2.2, -19, 0, 0.038, 0.67, 7216.693, -2.2, -19, 0, 0.038, 6.22, 25161.867, 0.6, 28, 0, 0.038, 4.40, 7806.322, 1.5, 25, 0, 0.038, 4.16, 9179.168, -2.2, -19, 0, 0.037, 4.73, 14991.999, -0.7, 6, 0, 0.036, 0.35, 67.514, -0.6, -7, 0, 0.036, 3.70, 25266.611, -1.6, 0, 0, 0.036, 5.39, 16328.796, -0.7, 6, 0, 0.035, 1.44, 7174.248, -2.2, -19, 0, 0.035, 5.00, 15684.730, -4.4, -38, 0, 0.035, 0.39, -15.419, -2.2, -19, 0, 0.035, 6.07, 15020.385, -0.7, 6, 0, 0.034, 6.01, 7371.797, -2.2, -19, 0, 0.034, 0.96, -16623.626, -3.4, -54, 0, 0.033, 6.24, 9479.368, 1.5, 25, 0, 0.033, 3.21, 23661.896, 5.2, 82, 0, 0.033, 4.06, 8311.418, -2.2, -19, 0, 0.033, 2.40, 1965.105, 0, 0, 0, 0.033, 5.17, 15489.785, -0.7, 6, 0, 0.033, 5.03, 21986.540, 0.9, 31, 0, 0.033, 4.10, 16691.140, 2.7, 46, 0, 0.033, 5.13, 47114.589, 1.7, 63, 0, 0.033, 4.45, 8917.184, 1.5, 25, 0, 0.033, 4.23, 2.078, 0, 0, 0, 0.032, 2.33, 75.251, 1.5, 25, 0, 0.032, 2.10, 7253.878, -2.2, -19, 0, 0.032, 3.11, -0.224, 1.5, 25, 0, 0.032, 4.43, 16640.462, -0.7, 6, 0, 0.032, 5.68, 8328.363, 0, 0, 0, 0.031, 5.32, 8329.020, 3.0, 50, 0, 0.031, 3.70, 16118.093, -0.7, 6, 0, 0.030, 3.67, 16721.817, -0.7, 6, 0, 0.030, 5.27, -1881.492, -1.2, -15, 0, 0.030, 5.72, 8157.839, -2.2, -19, 0, 0.029, 5.73, -18400.313, -6.7, -94, 0, 0.029, 2.76, 16.000, -2.2, -19, 0, 0.029, 1.75, 8879.447, 1.5, 25, 0, 0.029, 0.32, 8851.061, 1.5, 25, 0, 0.029, 0.90, 14704.903, 3.7, 57, 0, 0.028, 2.90, 15595.723, -0.7, 6, 0, 0.028, 5.88, 16864.631, 0.2, 24, 0, 0.028, 0.63, 16869.234, -2.8, -26, 0, 0.028, 4.04, -18609.863, -2.4, -43, 0, 0.027, 5.83, 6727.736, -5.9, -63, 0, 0.027, 6.12, 418.752, 4.3, 51, 0, 0.027, 0.14, 41157.131, 3.9, 81, 0, 0.026, 3.80, 15.542, 0, 0, 0, 0.026, 1.68, 50181.698, 4.8, 99, -1, 0.026, 0.32, 315.469, 0, 0, 0, 0.025, 5.67, 19.188, 0.3, 0, 0, 0.025, 3.16, 62.133, -2.2, -19, 0, 0.025, 3.76, 15502.939, -0.7, 6, 0, 0.025, 4.53, 45999.961, -2.0, 19, 0, 0.024, 3.21, 837.851, -4.4, -51, 0, 0.024, 2.82, 38157.596, 0.3, 37, 0, 0.024, 5.21, 15540.124, -0.7, 6, 0, 0.024, 0.26, 14218.576, 0, 13, 0, 0.024, 3.01, 15545.384, -0.7, 6, 0, 0.024, 1.16, -17424.247, -0.6, -21, 0, 0.023, 2.34, -67.574, 0.6, 7, 0, 0.023, 2.44, 18.024, -1.9, -22, 0, 0.023, 3.70, 469.400, 0, 0, 0, 0.023, 0.72, 7136.511, -2.2, -19, 0, 0.023, 4.50, 15582.569, -0.7, 6, 0, 0.023, 2.80, -16586.395, -4.9, -72, 0, 0.023, 1.51, 80.182, 0, 0, 0, 0.023, 1.09, 5261.583, -1.5, -12, 0, 0.023, 0.56, 54956.954, -0.5, 44, 0, 0.023, 4.01, 8550.860, -2.2, -19, 0, 0.023, 4.46, 38995.448, -4.1, -14, 0, 0.023, 3.82, 2358.126, 0, 0, 0, 0.022, 3.77, 32271.125, 0.5, 34, 0, 0.022, 0.82, 15935.775, -0.7, 6, 0, 0.022, 1.07, 24013.421, -2.9, -13, 0, 0.022, 0.40, 8940.078, -2.2, -19, 0, 0.022, 2.06, 15700.489, -0.7, 6, 0, 0.022, 4.27, 15124.002, -5.0, -45, 0, 0.021, 1.16, 56071.583, 3.2, 88, 0, 0.021, 5.58, 9572.189, -2.2, -19, 0, 0.020, 1.70, -17.273, -3.7, -44, 0, 0.020, 3.05, 214.617, 0, 0, 0, 0.020, 4.41, 8391.048, -2.2, -19, 0, 0.020, 5.95, 23869.145, 2.4, 56, 0, 0.020, 0.42, 40947.927, -4.7, -21, 0, 0.019, 1.39, 5818.897, 0.3, 10, 0, 0.019, 0.71, 23873.747, -0.7, 6, 0, 0.019, 2.81, 7291.615, -2.2, -19, 0, 0.019, 5.09, 8428.018, -2.2, -19, 0, 0.019, 4.14, 6518.187, -1.6, -12, 0, 0.019, 3.85, 21.330, 0, 0, 0, 0.018, 0.66, 14445.046, -0.7, 6, 0, 0.018, 1.65, 0.966, -4.0, -48, 0, 0.018, 5.64, -17143.709, -6.8, -94, 0, 0.018, 6.01, 7736.432, -2.2, -19, 0, 0.018, 2.74, 31153.083, -1.9, 5, 0, 0.018, 4.58, 6116.355, -2.2, -19, 0, 0.018, 2.28, 46.401, 0.3, 0, 0, 0.018, 3.80, 10213.597, 1.4, 25, 0, 0.018, 2.84, 56281.132, -1.1, 36, 0, 0.018, 3.53, 8249.062, 1.5, 25, 0, 0.017, 4.43, 20871.911, -3, -13, 0, 0.017, 4.44, 627.596, 0, 0, 0, 0.017, 1.85, 628.308, 0, 0, 0, 0.017, 1.19, 8408.321, 2, 25, 0, 0.017, 1.95, 7214.056, -2, -19, 0, 0.017, 1.57, 7214.070, -2, -19, 0, 0.017, 1.65, 13870.811, -6, -60, 0, 0.017, 0.30, 22.542, -4, -44, 0, 0.017, 2.62, -119.445, 0, 0, 0, 0.016, 4.87, 5747.909, 2, 32, 0, 0.016, 4.45, 14339.108, -1, 6, 0, 0.016, 1.83, 41366.680, 0, 30, 0, 0.016, 4.53, 16309.618, -3, -23, 0, 0.016, 2.54, 15542.754, -1, 6, 0, 0.016, 6.05, 1203.646, 0, 0, 0, 0.015, 5.2, 2751.147, 0, 0, 0, 0.015, 1.8, -10699.924, -5, -69, 0, 0.015, 0.4, 22824.391, -3, -20, 0, 0.015, 2.1, 30666.756, -6, -39, 0, 0.015, 2.1, 6010.417, -2, -19, 0, 0.015, 0.7, -23729.470, -5, -75, 0, 0.015, 1.4, 14363.691, -1, 6, 0, 0.015, 5.8, 16900.689, -2, 0, 0, 0.015, 5.2, 23800.458, 3, 53, 0, 0.015, 5.3, 6035.000, -2, -19, 0, 0.015, 1.2, 8251.139, 2, 25, 0, 0.015, 3.6, -8.860, 0, 0, 0, 0.015, 0.8, 882.739, 0, 0, 0, 0.015, 3.0, 1021.329, 0, 0, 0, 0.015, 0.6, 23296.107, 1, 31, 0, 0.014, 5.4, 7227.181, 2, 25, 0, 0.014, 0.1, 7213.352, -2, -19, 0, 0.014, 4.0, 15506.706, 3, 50, 0, 0.014, 3.4, 7214.774, -2, -19, 0, 0.014, 4.6, 6665.385, -2, -19, 0, 0.014, 0.1, -8.636, -2, -22, 0, 0.014, 3.1, 15465.202, -1, 6, 0, 0.014, 4.9, 508.863, 0, 0, 0, 0.014, 3.5, 8406.244, 2, 25, 0, 0.014, 1.3, 13313.497, -8, -82, 0, 0.014, 2.8, 49276.619, -3, 0, 0, 0.014, 0.1, 30528.194, -3, -10, 0, 0.013, 1.7, 25128.050, 1, 31, 0, 0.013, 2.9, 14128.405, -1, 6, 0, 0.013, 3.4, 57395.761, 3, 80, 0, 0.013, 2.7, 13029.546, -1, 6, 0, 0.013, 3.9, 7802.556, -2, -19, 0, 0.013, 1.6, 8258.802, -2, -19, 0, 0.013, 2.2, 8417.709, -2, -19, 0, 0.013, 0.7, 9965.210, -2, -19, 0, 0.013, 3.4, 50391.247, 0, 48, 0, 0.013, 3.0, 7134.433, -2, -19, 0, 0.013, 2.9, 30599.182, -5, -31, 0, 0.013, 3.6, -9723.857, 1, 0, 0, 0.013, 4.8, 7607.084, -2, -19, 0, 0.012, 0.8, 23837.689, 1, 35, 0, 0.012, 3.6, 4.409, -4, -44, 0, 0.012, 5.0, 16657.031, 3, 50, 0, 0.012, 4.4, 16657.735, 3, 50, 0, 0.012, 1.1, 15578.803, -4, -38, 0, 0.012, 6.0, -11.490, 0, 0, 0, 0.012, 1.9, 8164.398, 0, 0, 0, 0.012, 2.4, 31852.372, -4, -17, 0, 0.012, 2.4, 6607.085, -2, -19, 0, 0.012, 4.2, 8359.870, 0, 0, 0, 0.012, 0.5, 5799.713, -2, -19, 0, 0.012, 2.7, 7220.622, 0, 0, 0, 0.012, 4.3, -139.720, 0, 0, 0, 0.012, 2.3, 13728.836, -2, -16, 0, 0.011, 3.6, 14912.146, 1, 31, 0, 0.011, 4.7, 14916.748, -2, -19, 0],
        [1.67680, 4.66926, 628.301955, -0.0266, 0.1, -0.005, 0.51642, 3.3721, 6585.760910, -2.158, -18.9, 0.09, 0.41383, 5.7277, 14914.452335, -0.635, 6.2, -0.04, 0.37115, 3.9695, 7700.389469, 1.550, 25.0, -0.12, 0.27560, 0.7416, 8956.993380, 1.496, 25.1, -0.13, 0.24599, 4.2253, -2.301200, 1.523, 25.1, -0.12, 0.07118, 0.1443, 7842.36482, -2.211, -19, 0.08, 0.06128, 2.4998, 16171.05625, -0.688, 6, 0, 0.04516, 0.443, 8399.67910, -0.36, 3, 0, 0.04048, 5.771, 14286.15038, -0.61, 6, 0, 0.03747, 4.626, 1256.60391, -0.05, 0, 0, 0.03707, 3.415, 5957.45895, -2.13, -19, 0.1, 0.03649, 1.800, 23243.14376, 0.89, 31, -0.2, 0.02438, 0.042, 16029.08089, 3.07, 50, -0.2, 0.02165, 1.017, -1742.93051, -3.68, -44, 0.2, 0.01923, 3.097, 17285.68480, 3.02, 50, -0.3, 0.01692, 1.280, 0.3286, 1.52, 25, -0.1, 0.01361, 0.298, 8326.3902, 3.05, 50, -0.2, 0.01293, 4.013, 7072.0875, 1.58, 25, -0.1, 0.01276, 4.413, 8330.9926, 0, 0, 0, 0.01270, 0.101, 8470.6668, -2.24, -19, 0.1, 0.01097, 1.203, 22128.5152, -2.82, -13, 0, 0.01088, 2.545, 15542.7543, -0.66, 6, 0, 0.00835, 0.190, 7214.0629, -2.18, -19, 0.1, 0.00734, 4.855, 24499.7477, 0.83, 31, -0.2, 0.00686, 5.130, 13799.8238, -4.34, -38, 0.2, 0.00631, 0.930, -486.3266, -3.73, -44, 0, 0.00585, 0.699, 9585.2953, 1.5, 25, 0, 0.00566, 4.073, 8328.3391, 1.5, 25, 0, 0.00566, 0.638, 8329.0437, 1.5, 25, 0, 0.00539, 2.472, -1952.4800, 0.6, 7, 0, 0.00509, 2.88, -0.7113, 0, 0, 0, 0.00469, 3.56, 30457.2066, -1.3, 12, 0, 0.00387, 0.78, -0.3523, 0, 0, 0, 0.00378, 1.84, 22614.8418, 0.9, 31, 0, 0.00362, 5.53, -695.8761, 0.6, 7, 0, 0.00317, 2.80, 16728.3705, 1.2, 28, 0, 0.00303, 6.07, 157.7344, 0, 0, 0, 0.00300, 2.53, 33.7570, -0.3, -4, 0, 0.00295, 4.16, 31571.8352, 2.4, 56, 0, 0.00289, 5.98, 7211.7617, -0.7, 6, 0, 0.00285, 2.06, 15540.4531, 0.9, 31, 0, 0.00283, 2.65, 2.6298, 0, 0, 0, 0.00282, 6.17, 15545.0555, -2.2, -19, 0, 0.00278, 1.23, -39.8149, 0, 0, 0, 0.00272, 3.82, 7216.3641, -3.7, -44, 0, 0.00270, 4.37, 70.9877, -1.9, -22, 0, 0.00256, 5.81, 13657.8484, -0.6, 6, 0, 0.00244, 5.64, -0.2237, 1.5, 25, 0, 0.00240, 2.96, 8311.7707, -2.2, -19, 0, 0.00239, 0.87, -33.7814, 0.3, 4, 0, 0.00216, 2.31, 15.9995, -2.2, -19, 0, 0.00186, 3.46, 5329.1570, -2.1, -19, 0, 0.00169, 2.40, 24357.772, 4.6, 75, 0, 0.00161, 5.80, 8329.403, 1.5, 25, 0, 0.00161, 5.20, 8327.980, 1.5, 25, 0, 0.00160, 4.26, 23385.119, -2.9, -13, 0, 0.00156, 1.26, 550.755, 0, 0, 0, 0.00155, 1.25, 21500.213, -2.8, -13, 0, 0.00152, 0.60, -16.921, -3.7, -44, 0, 0.00150, 2.71, -79.630, 0, 0, 0, 0.00150, 5.29, 15.542, 0, 0, 0, 0.00148, 1.06, -2371.232, -3.7, -44, 0, 0.00141, 0.77, 8328.691, 1.5, 25, 0, 0.00141, 3.67, 7143.075, -0.3, 0, 0, 0.00138, 5.45, 25614.376, 4.5, 75, 0, 0.00129, 4.90, 23871.446, 0.9, 31, 0, 0.00126, 4.03, 141.975, -3.8, -44, 0, 0.00124, 6.01, 522.369, 0, 0, 0, 0.00120, 4.94, -10071.622, -5.2, -69, 0, 0.00118, 5.07, -15.419, -2.2, -19, 0, 0.00107, 3.49, 23452.693, -3.4, -20, 0, 0.00104, 4.78, 17495.234, -1.3, 0, 0, 0.00103, 1.44, -18.049, -2.2, -19, 0, 0.00102, 5.63, 15542.402, -0.7, 6, 0, 0.00102, 2.59, 15543.107, -0.7, 6, 0, 0.00100, 4.11, -6.559, -1.9, -22, 0, 0.00097, 0.08, 15400.779, 3.1, 50, 0, 0.00096, 5.84, 31781.385, -1.9, 5, 0, 0.00094, 1.08, 8328.363, 0, 0, 0, 0.00094, 2.46, 16799.358, -0.7, 6, 0, 0.00094, 1.69, 6376.211, 2.2, 32, 0, 0.00093, 3.64, 8329.020, 3.0, 50, 0, 0.00093, 2.65, 16655.082, 4.6, 75, 0, 0.00090, 1.90, 15056.428, -4.4, -38, 0, 0.00089, 1.59, 52.969, 0, 0, 0, 0.00088, 2.02, -8257.704, -3.4, -47, 0, 0.00088, 3.02, 7213.711, -2.2, -19, 0, 0.00087, 0.50, 7214.415, -2.2, -19, 0, 0.00087, 0.49, 16659.684, 1.5, 25, 0, 0.00082, 5.64, -4.931, 1.5, 25, 0, 0.00079, 5.17, 13171.522, -4.3, -38, 0, 0.00076, 3.60, 29828.905, -1.3, 12, 0, 0.00076, 4.08, 24567.322, 0.3, 24, 0, 0.00076, 4.58, 1884.906, -0.1, 0, 0, 0.00073, 0.33, 31713.811, -1.4, 12, 0, 0.00073, 0.93, 32828.439, 2.4, 56, 0, 0.00071, 5.91, 38785.898, 0.2, 37, 0, 0.00069, 2.20, 15613.742, -2.5, -16, 0, 0.00066, 3.87, 15.732, -2.5, -23, 0, 0.00066, 0.86, 25823.926, 0.2, 24, 0, 0.00065, 2.52, 8170.957, 1.5, 25, 0, 0.00063, 0.18, 8322.132, -0.3, 0, 0, 0.00060, 5.84, 8326.062, 1.5, 25, 0, 0.00060, 5.15, 8331.321, 1.5, 25, 0, 0.00060, 2.18, 8486.426, 1.5, 25, 0, 0.00058, 2.30, -1.731, -4, -44, 0, 0.00058, 5.43, 14357.138, -2, -16, 0, 0.00057, 3.09, 8294.910, 2, 29, 0, 0.00057, 4.67, -8362.473, -1, -21, 0, 0.00056, 4.15, 16833.151, -1, 0, 0, 0.00054, 1.93, 7056.329, -2, -19, 0, 0.00054, 5.27, 8315.574, -2, -19, 0, 0.00052, 5.6, 8311.418, -2, -19, 0, 0.00052, 2.7, -77.552, 0, 0, 0, 0.00051, 4.3, 7230.984, 2, 25, 0, 0.00050, 0.4, -0.508, 0, 0, 0, 0.00049, 5.4, 7211.433, -2, -19, 0, 0.00049, 4.4, 7216.693, -2, -19, 0, 0.00049, 4.3, 16864.631, 0, 24, 0, 0.00049, 2.2, 16869.234, -3, -26, 0, 0.00047, 6.1, 627.596, 0, 0, 0, 0.00047, 5.0, 12.619, 1, 7, 0, 0.00045, 4.9, -8815.018, -5, -69, 0, 0.00044, 1.6, 62.133, -2, -19, 0, 0.00042, 2.9, -13.118, -4, -44, 0, 0.00042, 4.1, -119.445, 0, 0, 0, 0.00041, 4.3, 22756.817, -3, -13, 0, 0.00041, 3.6, 8288.877, 2, 25, 0, 0.00040, 0.5, 6663.308, -2, -19, 0, 0.00040, 1.1, 8368.506, 2, 25, 0, 0.00039, 4.1, 6443.786, 2, 25, 0, 0.00039, 3.1, 16657.383, 3, 50, 0, 0.00038, 0.1, 16657.031, 3, 50, 0, 0.00038, 3.0, 16657.735, 3, 50, 0, 0.00038, 4.6, 23942.433, -1, 9, 0, 0.00037, 4.3, 15385.020, -1, 6, 0, 0.00037, 5.0, 548.678, 0, 0, 0, 0.00036, 1.8, 7213.352, -2, -19, 0, 0.00036, 1.7, 7214.774, -2, -19, 0, 0.00035, 1.1, 7777.936, 2, 25, 0, 0.00035, 1.6, -8.860, 0, 0, 0, 0.00035, 4.4, 23869.145, 2, 56, 0, 0.00035, 2.0, 6691.693, -2, -19, 0, 0.00034, 1.3, -1185.616, -2, -22, 0, 0.00034, 2.2, 23873.747, -1, 6, 0, 0.00033, 2.0, -235.287, 0, 0, 0, 0.00033, 3.1, 17913.987, 3, 50, 0, 0.00033, 1.0, 8351.233, -2, -19, 0],
        [0.004870, 4.6693, 628.30196, -0.027, 0, -0.01, 0.002280, 2.6746, -2.30120, 1.523, 25, -0.12, 0.001500, 3.372, 6585.76091, -2.16, -19, 0.1, 0.001200, 5.728, 14914.45233, -0.64, 6, 0, 0.001080, 3.969, 7700.38947, 1.55, 25, -0.1, 0.000800, 0.742, 8956.99338, 1.50, 25, -0.1, 0.000254, 6.002, 0.3286, 1.52, 25, -0.1, 0.000210, 0.144, 7842.3648, -2.21, -19, 0, 0.000180, 2.500, 16171.0562, -0.7, 6, 0, 0.000130, 0.44, 8399.6791, -0.4, 3, 0, 0.000126, 5.03, 8326.3902, 3.0, 50, 0, 0.000120, 5.77, 14286.1504, -0.6, 6, 0, 0.000118, 5.96, 8330.9926, 0, 0, 0, 0.000110, 1.80, 23243.1438, 0.9, 31, 0, 0.000110, 3.42, 5957.4590, -2.1, -19, 0, 0.000110, 4.63, 1256.6039, -0.1, 0, 0, 0.000099, 4.70, -0.7113, 0, 0, 0, 0.000070, 0.04, 16029.0809, 3.1, 50, 0, 0.000070, 5.14, 8328.3391, 1.5, 25, 0, 0.000070, 5.85, 8329.0437, 1.5, 25, 0, 0.000060, 1.02, -1742.9305, -3.7, -44, 0, 0.000060, 3.10, 17285.6848, 3.0, 50, 0, 0.000054, 5.69, -0.352, 0, 0, 0, 0.000043, 0.52, 15.542, 0, 0, 0, 0.000041, 2.03, 2.630, 0, 0, 0, 0.000040, 0.10, 8470.667, -2.2, -19, 0, 0.000040, 4.01, 7072.088, 1.6, 25, 0, 0.000036, 2.93, -8.860, -0.3, 0, 0, 0.000030, 1.20, 22128.515, -2.8, -13, 0, 0.000030, 2.54, 15542.754, -0.7, 6, 0, 0.000027, 4.43, 7211.762, -0.7, 6, 0, 0.000026, 0.51, 15540.453, 0.9, 31, 0, 0.000026, 1.44, 15545.055, -2.2, -19, 0, 0.000025, 5.37, 7216.364, -3.7, -44, 0],
        [0.00001200, 1.041, -2.3012, 1.52, 25, -0.1, 0.00000170, 0.31, -0.711, 0, 0, 0]
      ],
      QI_KB:[1640650.479938, 15.21842500,
        1642476.703182, 15.21874996,
        1683430.515601, 15.218750011,
        1752157.640664, 15.218749978,
        1807675.003759, 15.218620279,
        1883627.765182, 15.218612292,
        1907369.128100, 15.218449176,
        1936603.140413, 15.218425000,
        1939145.524180, 15.218466998,
        1947180.798300, 15.218524844,
        1964362.041824, 15.218533526,
        1987372.340971, 15.218513908,
        1999653.819126, 15.218530782,
        2007445.469786, 15.218535181,
        2021324.917146, 15.218526248,
        2047257.232342, 15.218519654,
        2070282.898213, 15.218425000,
        2073204.872850, 15.218515221,
        2080144.500926, 15.218530782,
        2086703.688963, 15.218523776,
        2110033.182763, 15.218425000,
        2111190.300888, 15.218425000,
        2113731.271005, 15.218515671,
        2120670.840263, 15.218425000,
        2123973.309063, 15.218425000,
        2125068.997336, 15.218477932,
        2136026.312633, 15.218472436,
        2156099.495538, 15.218425000,
        2159021.324663, 15.218425000,
        2162308.575254, 15.218461742,
        2178485.706538, 15.218425000,
        2178759.662849, 15.218445786,
        2185334.020800, 15.218425000,
        2187525.481425, 15.218425000,
        2188621.191481, 15.218437494,
        2322147.76
      ],
      QB:_decode('FrcFs22AFsckF2tsDtFqEtF1posFdFgiFseFtmelpsEfhkF2anmelpFlF1ikrotcnEqEq2FfqmcDsrFor22FgFrcgDscFs22FgEeFtE2sfFs22sCoEsaF2tsD1FpeE2eFsssEciFsFnmelpFcFhkF2tcnEqEpFgkrotcnEqrEtFermcDsrE222FgBmcmr22DaEfnaF222sD1FpeForeF2tssEfiFpEoeFssD1iFstEqFppDgFstcnEqEpFg11FscnEqrAoAF2ClAEsDmDtCtBaDlAFbAEpAAAAAD2FgBiBqoBbnBaBoAAAAAAAEgDqAdBqAFrBaBoACdAAf1AACgAAAeBbCamDgEifAE2AABa1C1BgFdiAAACoCeE1ADiEifDaAEqAAFe1AcFbcAAAAAF1iFaAAACpACmFmAAAAAAAACrDaAAADG0'),
      SHUO_KB:[1457698.231017, 29.53067166, 1546082.512234, 29.53085106, 1640640.735300, 29.53060000, 1642472.151543, 29.53085439, 1683430.509300, 29.53086148, 1752148.041079, 29.53085097, 1807665.420323, 29.53059851, 1883618.114100, 29.53060000, 1907360.704700, 29.53060000, 1936596.224900, 29.53060000, 1939135.675300, 29.53060000, 1947168.00],
      SB:_decode('EqoFscDcrFpmEsF2DfFideFelFpFfFfFiaipqti1ksttikptikqckstekqttgkqttgkqteksttikptikq2fjstgjqttjkqttgkqtekstfkptikq2tijstgjiFkirFsAeACoFsiDaDiADc1AFbBfgdfikijFifegF1FhaikgFag1E2btaieeibggiffdeigFfqDfaiBkF1kEaikhkigeidhhdiegcFfakF1ggkidbiaedksaFffckekidhhdhdikcikiakicjF1deedFhFccgicdekgiFbiaikcfi1kbFibefgEgFdcFkFeFkdcfkF1kfkcickEiFkDacFiEfbiaejcFfffkhkdgkaiei1ehigikhdFikfckF1dhhdikcfgjikhfjicjicgiehdikcikggcifgiejF1jkieFhegikggcikFegiegkfjebhigikggcikdgkaFkijcfkcikfkcifikiggkaeeigefkcdfcfkhkdgkegieidhijcFfakhfgeidieidiegikhfkfckfcjbdehdikggikgkfkicjicjF1dbidikFiggcifgiejkiegkigcdiegfggcikdbgfgefjF1kfegikggcikdgFkeeijcfkcikfkekcikdgkabhkFikaffcfkhkdgkegbiaekfkiakicjhfgqdq2fkiakgkfkhfkfcjiekgFebicggbedF1jikejbbbiakgbgkacgiejkijjgigfiakggfggcibFifjefjF1kfekdgjcibFeFkijcfkfhkfkeaieigekgbhkfikidfcjeaibgekgdkiffiffkiakF1jhbakgdki1dj1ikfkicjicjieeFkgdkicggkighdF1jfgkgfgbdkicggfggkidFkiekgijkeigfiskiggfaidheigF1jekijcikickiggkidhhdbgcfkFikikhkigeidieFikggikhkffaffijhidhhakgdkhkijF1kiakF1kfheakgdkifiggkigicjiejkieedikgdfcggkigieeiejfgkgkigbgikicggkiaideeijkefjeijikhkiggkiaidheigcikaikffikijgkiahi1hhdikgjfifaakekighie1hiaikggikhkffakicjhiahaikggikhkijF1kfejfeFhidikggiffiggkigicjiekgieeigikggiffiggkidheigkgfjkeigiegikifiggkidhedeijcfkFikikhkiggkidhh1ehigcikaffkhkiggkidhh1hhigikekfiFkFikcidhh1hitcikggikhkfkicjicghiediaikggikhkijbjfejfeFhaikggifikiggkigiejkikgkgieeigikggiffiggkigieeigekijcijikggifikiggkideedeijkefkfckikhkiggkidhh1ehijcikaffkhkiggkidhh1hhigikhkikFikfckcidhh1hiaikgjikhfjicjicgiehdikcikggifikigiejfejkieFhegikggifikiggfghigkfjeijkhigikggifikiggkigieeijcijcikfksikifikiggkidehdeijcfdckikhkiggkhghh1ehijikifffffkhsFngErD1pAfBoDd1BlEtFqA2AqoEpDqElAEsEeB2BmADlDkqBtC1FnEpDqnEmFsFsAFnllBbFmDsDiCtDmAB2BmtCgpEplCpAEiBiEoFqFtEqsDcCnFtADnFlEgdkEgmEtEsCtDmADqFtAFrAtEcCqAE1BoFqC1F1DrFtBmFtAC2ACnFaoCgADcADcCcFfoFtDlAFgmFqBq2bpEoAEmkqnEeCtAE1bAEqgDfFfCrgEcBrACfAAABqAAB1AAClEnFeCtCgAADqDoBmtAAACbFiAAADsEtBqAB2FsDqpFqEmFsCeDtFlCeDtoEpClEqAAFrAFoCgFmFsFqEnAEcCqFeCtFtEnAEeFtAAEkFnErAABbFkADnAAeCtFeAfBoAEpFtAABtFqAApDcCGJ'),
      nutationLon2:function(t){
        var a = -1.742 * t;
        var t2 = t * t;
        var dl = 0;
        for (var i = 0, j = this.NUT_B.length; i < j; i += 5) {
          dl += (this.NUT_B[i + 3] + a) * Math.sin(this.NUT_B[i] + this.NUT_B[i + 1] * t + this.NUT_B[i + 2] * t2);
          a = 0;
        }
        return dl / 100 / this.SECOND_PER_RAD;
      },
      eLon:function(t,n){
        t /= 10;
        var v = 0;
        var tn = 1;
        var n1;
        var n2;
        var m;
        var c;
        var pn = 1;
        var n0;
        var m0 = this.XL0[pn + 1] - this.XL0[pn];
        for (var i = 0; i < 6; i++, tn *= t) {
          n1 = Math.floor(this.XL0[pn + i]);
          n2 = Math.floor(this.XL0[pn + 1 + i]);
          n0 = n2 - n1;
          if (n0 === 0) {
            continue;
          }
          if (n < 0) {
            m = n2;
          } else {
            m = Math.floor((3 * n * n0 / m0 + 0.5) + n1);
            if (i !== 0) {
              m += 3;
            }
            if (m > n2) {
              m = n2;
            }
          }
          c = 0;
          for (var j = n1; j < m; j += 3) {
            c += this.XL0[j] * Math.cos(this.XL0[j + 1] + t * this.XL0[j + 2]);
          }
          v += c * tn;
        }
        v /= this.XL0[0];
        var t2 = t * t;
        v += (-0.0728 - 2.7702 * t - 1.1019 * t2 - 0.0996 * t2 * t) / this.SECOND_PER_RAD;
        return v;
      },
      mLon:function(t,n){
        var ob = this.XL1;
        var obl = ob[0].length;
        var tn = 1;
        var v = 0;
        var j;
        var c;
        var t2 = t * t;
        var t3 = t2 * t;
        var t4 = t3 * t;
        var t5 = t4 * t;
        var tx = t - 10;
        v += (3.81034409 + 8399.684730072 * t - 3.319e-05 * t2 + 3.11e-08 * t3 - 2.033e-10 * t4) * this.SECOND_PER_RAD;
        v += 5028.792262 * t + 1.1124406 * t2 + 0.00007699 * t3 - 0.000023479 * t4 - 0.0000000178 * t5;
        if (tx > 0) {
          v += -0.866 + 1.43 * tx + 0.054 * tx * tx;
        }
        t2 /= 1e4;
        t3 /= 1e8;
        t4 /= 1e8;

        n *= 6;
        if (n < 0) {
          n = obl;
        }
        for (var i = 0, x = ob.length; i < x; i++, tn *= t) {
          var f = ob[i];
          var l = f.length;
          var m = Math.floor((n * l / obl + 0.5));
          if (i > 0) {
            m += 6;
          }
          if (m >= l) {
            m = l;
          }
          for (j = 0, c = 0; j < m; j += 6) {
            c += f[j] * Math.cos(f[j + 1] + t * f[j + 2] + t2 * f[j + 3] + t3 * f[j + 4] + t4 * f[j + 5]);
          }
          v += c * tn;
        }
        v /= this.SECOND_PER_RAD;
        return v;
      },
      gxcSunLon:function(t){
        var t2 = t * t;
        var v = -0.043126 + 628.301955 * t - 0.000002732 * t2;
        var e = 0.016708634 - 0.000042037 * t - 0.0000001267 * t2;
        return -20.49552 * (1 + e * Math.cos(v)) / this.SECOND_PER_RAD;
      },
      ev:function(t){
        var f = 628.307585 * t;
        return 628.332 + 21 * Math.sin(1.527 + f) + 0.44 * Math.sin(1.48 + f * 2) + 0.129 * Math.sin(5.82 + f) * t + 0.00055 * Math.sin(4.21 + f) * t * t;
      },
      saLon:function(t,n){
        return this.eLon(t, n) + this.nutationLon2(t) + this.gxcSunLon(t) + Math.PI;
      },
      dtExt:function(y,jsd){
        var dy = (y - 1820) / 100;
        return -20 + jsd * dy * dy;
      },
      dtCalc:function(y){
        var size = this.DT_AT.length;
        var y0 = this.DT_AT[size - 2];
        var t0 = this.DT_AT[size - 1];
        if (y >= y0) {
          var jsd = 31;
          if (y > y0 + 100) {
            return this.dtExt(y, jsd);
          }
          return this.dtExt(y, jsd) - (this.dtExt(y0, jsd) - t0) * (y0 + 100 - y) / 100;
        }
        var i;
        for (i = 0; i < size; i += 5) {
          if (y < this.DT_AT[i + 5]) {
            break;
          }
        }
        var t1 = (y - this.DT_AT[i]) / (this.DT_AT[i + 5] - this.DT_AT[i]) * 10;
        var t2 = t1 * t1;
        var t3 = t2 * t1;
        return this.DT_AT[i + 1] + this.DT_AT[i + 2] * t1 + this.DT_AT[i + 3] * t2 + this.DT_AT[i + 4] * t3;
      },
      dtT:function(t){
        return this.dtCalc(t / 365.2425 + 2000) / this.SECOND_PER_DAY;
      },
      mv:function(t){
        var v = 8399.71 - 914 * Math.sin(0.7848 + 8328.691425 * t + 0.0001523 * t * t);
        v -= 179 * Math.sin(2.543 + 15542.7543 * t) + 160 * Math.sin(0.1874 + 7214.0629 * t) + 62 * Math.sin(3.14 + 16657.3828 * t) + 34 * Math.sin(4.827 + 16866.9323 * t) + 22 * Math.sin(4.9 + 23871.4457 * t) + 12 * Math.sin(2.59 + 14914.4523 * t) + 7 * Math.sin(0.23 + 6585.7609 * t) + 5 * Math.sin(0.9 + 25195.624 * t) + 5 * Math.sin(2.32 - 7700.3895 * t) + 5 * Math.sin(3.88 + 8956.9934 * t) + 5 * Math.sin(0.49 + 7771.3771 * t);
        return v;
      },
      saLonT:function(w){
        var t;
        var v = 628.3319653318;
        t = (w - 1.75347 - Math.PI) / v;
        v = this.ev(t);
        t += (w - this.saLon(t, 10)) / v;
        v = this.ev(t);
        t += (w - this.saLon(t, -1)) / v;
        return t;
      },
      msaLon:function(t,mn,sn){
        return this.mLon(t, mn) + (-3.4E-6) - (this.eLon(t, sn) + this.gxcSunLon(t) + Math.PI);
      },
      msaLonT:function(w){
        var t;
        var v = 7771.37714500204;
        t = (w + 1.08472) / v;
        t += (w - this.msaLon(t, 3, 3)) / v;
        v = this.mv(t) - this.ev(t);
        t += (w - this.msaLon(t, 20, 10)) / v;
        t += (w - this.msaLon(t, -1, 60)) / v;
        return t;
      },
      saLonT2:function(w){
        var v = 628.3319653318;
        var t = (w - 1.75347 - Math.PI) / v;
        t -= (0.000005297 * t * t + 0.0334166 * Math.cos(4.669257 + 628.307585 * t) + 0.0002061 * Math.cos(2.67823 + 628.307585 * t) * t) / v;
        t += (w - ShouXingUtil.eLon(t, 8) - Math.PI + (20.5 + 17.2 * Math.sin(2.1824 - 33.75705 * t)) / this.SECOND_PER_RAD) / v;
        return t;
      },
      msaLonT2:function(w){
        var t;
        var l;
        var v = 7771.37714500204;
        t = (w + 1.08472) / v;
        var t2 = t * t;
        t -= (-0.00003309 * t2 + 0.10976 * Math.cos(0.784758 + 8328.6914246 * t + 0.000152292 * t2) + 0.02224 * Math.cos(0.18740 + 7214.0628654 * t - 0.00021848 * t2) - 0.03342 * Math.cos(4.669257 + 628.307585 * t)) / v;
        t2 = t * t;
        l = this.mLon(t, 20) - (4.8950632 + 628.3319653318 * t + 0.000005297 * t2 + 0.0334166 * Math.cos(4.669257 + 628.307585 * t) + 0.0002061 * Math.cos(2.67823 + 628.307585 * t) * t + 0.000349 * Math.cos(4.6261 + 1256.61517 * t) - 20.5 / this.SECOND_PER_RAD);
        v = 7771.38 - 914 * Math.sin(0.7848 + 8328.691425 * t + 0.0001523 * t2) - 179 * Math.sin(2.543 + 15542.7543 * t) - 160 * Math.sin(0.1874 + 7214.0629 * t);
        t += (w - l) / v;
        return t;
      },
      qiHigh:function(w){
        var t = this.saLonT2(w) * 36525;
        t = t - this.dtT(t) + this.ONE_THIRD;
        var v = ((t + 0.5) % 1) * this.SECOND_PER_DAY;
        if (v < 1200 || v > this.SECOND_PER_DAY - 1200) {
          t = this.saLonT(w) * 36525 - this.dtT(t) + this.ONE_THIRD;
        }
        return t;
      },
      shuoHigh:function(w){
        var t = this.msaLonT2(w) * 36525;
        t = t - this.dtT(t) + this.ONE_THIRD;
        var v = ((t + 0.5) % 1) * this.SECOND_PER_DAY;
        if (v < 1800 || v > this.SECOND_PER_DAY - 1800) {
          t = this.msaLonT(w) * 36525 - this.dtT(t) + this.ONE_THIRD;
        }
        return t;
      },
      qiLow:function(w){
        var v = 628.3319653318;
        var t = (w - 4.895062166) / v;
        t -= (53 * t * t + 334116 * Math.cos(4.67 + 628.307585 * t) + 2061 * Math.cos(2.678 + 628.3076 * t) * t) / v / 10000000;
        var n = 48950621.66 + 6283319653.318 * t + 53 * t * t + 334166 * Math.cos(4.669257 + 628.307585 * t) + 3489 * Math.cos(4.6261 + 1256.61517 * t) + 2060.6 * Math.cos(2.67823 + 628.307585 * t) * t - 994 - 834 * Math.sin(2.1824 - 33.75705 * t);
        t -= (n / 10000000 - w) / 628.332 + (32 * (t + 1.8) * (t + 1.8) - 20) / this.SECOND_PER_DAY / 36525;
        return t * 36525 + this.ONE_THIRD;
      },
      shuoLow:function(w){
        var v = 7771.37714500204;
        var t = (w + 1.08472) / v;
        t -= (-0.0000331 * t * t + 0.10976 * Math.cos(0.785 + 8328.6914 * t) + 0.02224 * Math.cos(0.187 + 7214.0629 * t) - 0.03342 * Math.cos(4.669 + 628.3076 * t)) / v + (32 * (t + 1.8) * (t + 1.8) - 20) / this.SECOND_PER_DAY / 36525;
        return t * 36525 + this.ONE_THIRD;
      },
      calcShuo:function(jd){
        var size = this.SHUO_KB.length;
        var d = 0;
        var pc = 14;
        var i;
        jd += Solar.J2000;
        var f1 = this.SHUO_KB[0] - pc, f2 = this.SHUO_KB[size - 1] - pc, f3 = 2436935;
        if (jd < f1 || jd >= f3) {
          d = Math.floor(this.shuoHigh(Math.floor((jd + pc - 2451551) / 29.5306) * Math.PI * 2) + 0.5);
        } else if (jd >= f1 && jd < f2) {
          for (i = 0; i < size; i += 2) {
            if (jd + pc < this.SHUO_KB[i + 2]) {
              break;
            }
          }
          d = this.SHUO_KB[i] + this.SHUO_KB[i + 1] * Math.floor((jd + pc - this.SHUO_KB[i]) / this.SHUO_KB[i + 1]);
          d = Math.floor(d + 0.5);
          if (d === 1683460) {
            d++;
          }
          d -= Solar.J2000;
        } else if (jd >= f2 && jd < f3) {
          d = Math.floor(this.shuoLow(Math.floor((jd + pc - 2451551) / 29.5306) * Math.PI * 2) + 0.5);
          var from = Math.floor((jd - f2) / 29.5306);
          var n = this.SB.substring(from, from+1);
          if ('1' === n) {
            d += 1;
          } else if ('2' === n) {
            d -= 1;
          }
        }
        return d;
      },
      calcQi:function(jd){
        var size = this.QI_KB.length;
        var d = 0;
        var pc = 7, i;
        jd += Solar.J2000;
        var f1 = this.QI_KB[0] - pc, f2 = this.QI_KB[size - 1] - pc, f3 = 2436935;
        if (jd < f1 || jd >= f3) {
          d = Math.floor(this.qiHigh(Math.floor((jd + pc - 2451259) / 365.2422 * 24) * Math.PI / 12) + 0.5);
        } else if (jd >= f1 && jd < f2) {
          for (i = 0; i < size; i += 2) {
            if (jd + pc < this.QI_KB[i + 2]) {
              break;
            }
          }
          d = this.QI_KB[i] + this.QI_KB[i + 1] * Math.floor((jd + pc - this.QI_KB[i]) / this.QI_KB[i + 1]);
          d = Math.floor(d + 0.5);
          if (d === 1683460) {
            d++;
          }
          d -= Solar.J2000;
        } else if (jd >= f2 && jd < f3) {
          d = Math.floor(this.qiLow(Math.floor((jd + pc - 2451259) / 365.2422 * 24) * Math.PI / 12) + 0.5);
          var from = Math.floor((jd - f2) / 365.2422 * 24);
          var n = this.QB.substring(from, from + 1);
          if ('1' === n) {
            d += 1;
          } else if ('2' === n) {
            d -= 1;
          }
        }
        return d;
      },
      qiAccurate:function(w){
        var t = this.saLonT(w) * 36525;
        return t - this.dtT(t) + this.ONE_THIRD;
      },
      qiAccurate2:function(jd){
        var d = Math.PI / 12;
        var w = Math.floor((jd + 293) / 365.2422 * 24) * d;
        var a = this.qiAccurate(w);
        if (a - jd > 5) {
          return this.qiAccurate(w - d);
        }
        if (a - jd < -5) {
          return this.qiAccurate(w + d);
        }
        return a;
      }
    };
  })();
  var SolarUtil = (function(){
    return {
      WEEK:['{w.sun}', '{w.mon}', '{w.tues}', '{w.wed}', '{w.thur}', '{w.fri}', '{w.sat}'],
      DAYS_OF_MONTH:[31,28,31,30,31,30,31,31,30,31,30,31],
      XINGZUO:['{xz.aries}', '{xz.taurus}', '{xz.gemini}', '{xz.cancer}', '{xz.leo}', '{xz.virgo}', '{xz.libra}', '{xz.scorpio}', '{xz.sagittarius}', '{xz.capricornus}', '{xz.aquarius}', '{xz.pisces}'],
      FESTIVAL: {
        '1-1': '{jr.yuanDan}',
        '2-14': '{jr.qingRen}',
        '3-8': '{jr.fuNv}',
        '3-12': '{jr.zhiShu}',
        '3-15': '{jr.xiaoFei}',
        '4-1': '{jr.yuRen}',
        '5-1': '{jr.wuYi}',
        '5-4': '{jr.qingNian}',
        '6-1': '{jr.erTong}',
        '7-1': '{jr.jianDang}',
        '8-1': '{jr.jianJun}',
        '9-10': '{jr.jiaoShi}',
        '10-1': '{jr.guoQing}',
        '10-31': '{jr.wanShengYe}',
        '11-1': '{jr.wanSheng}',
        '12-24': '{jr.pingAn}',
        '12-25': '{jr.shengDan}'
      },
      OTHER_FESTIVAL:{
        '1-8':['周恩来逝世纪念日'],
        '1-10':['中国人民警察节'],
        '1-14':['日记情人节'],
        '1-21':['列宁逝世纪念日'],
        '1-26':['国际海关日'],
        '1-27':['国际大屠杀纪念日'],
        '2-2':['世界湿地日'],
        '2-4':['世界抗癌日'],
        '2-7':['京汉铁路罢工纪念日'],
        '2-10':['国际气象节'],
        '2-19':['邓小平逝世纪念日'],
        '2-20':['世界社会公正日'],
        '2-21':['国际母语日'],
        '2-24':['第三世界青年日'],
        '3-1':['国际海豹日'],
        '3-3':['世界野生动植物日', '全国爱耳日'],
        '3-5':['周恩来诞辰纪念日', '中国青年志愿者服务日'],
        '3-6':['世界青光眼日'],
        '3-7':['女生节'],
        '3-12':['孙中山逝世纪念日'],
        '3-14':['马克思逝世纪念日', '白色情人节'],
        '3-17':['国际航海日'],
        '3-18':['全国科技人才活动日', '全国爱肝日'],
        '3-20':['国际幸福日'],
        '3-21':['世界森林日', '世界睡眠日', '国际消除种族歧视日'],
        '3-22':['世界水日'],
        '3-23':['世界气象日'],
        '3-24':['世界防治结核病日'],
        '3-29':['中国黄花岗七十二烈士殉难纪念日'],
        '4-2':['国际儿童图书日', '世界自闭症日'],
        '4-4':['国际地雷行动日'],
        '4-7':['世界卫生日'],
        '4-8':['国际珍稀动物保护日'],
        '4-12':['世界航天日'],
        '4-14':['黑色情人节'],
        '4-15':['全民国家安全教育日'],
        '4-22':['世界地球日', '列宁诞辰纪念日'],
        '4-23':['世界读书日'],
        '4-24':['中国航天日'],
        '4-25':['儿童预防接种宣传日'],
        '4-26':['世界知识产权日', '全国疟疾日'],
        '4-28':['世界安全生产与健康日'],
        '4-30':['全国交通安全反思日'],
        '5-2':['世界金枪鱼日'],
        '5-3':['世界新闻自由日'],
        '5-5':['马克思诞辰纪念日'],
        '5-8':['世界红十字日'],
        '5-11':['世界肥胖日'],
        '5-12':['全国防灾减灾日', '护士节'],
        '5-14':['玫瑰情人节'],
        '5-15':['国际家庭日'],
        '5-19':['中国旅游日'],
        '5-20':['网络情人节'],
        '5-22':['国际生物多样性日'],
        '5-25':['525心理健康节'],
        '5-27':['上海解放日'],
        '5-29':['国际维和人员日'],
        '5-30':['中国五卅运动纪念日'],
        '5-31':['世界无烟日'],
        '6-3':['世界自行车日'],
        '6-5':['世界环境日'],
        '6-6':['全国爱眼日'],
        '6-8':['世界海洋日'],
        '6-11':['中国人口日'],
        '6-14':['世界献血日', '亲亲情人节'],
        '6-17':['世界防治荒漠化与干旱日'],
        '6-20':['世界难民日'],
        '6-21':['国际瑜伽日'],
        '6-25':['全国土地日'],
        '6-26':['国际禁毒日', '联合国宪章日'],
        '7-1':['香港回归纪念日'],
        '7-6':['国际接吻日', '朱德逝世纪念日'],
        '7-7':['七七事变纪念日'],
        '7-11':['世界人口日', '中国航海日'],
        '7-14':['银色情人节'],
        '7-18':['曼德拉国际日'],
        '7-30':['国际友谊日'],
        '8-3':['男人节'],
        '8-5':['恩格斯逝世纪念日'],
        '8-6':['国际电影节'],
        '8-8':['全民健身日'],
        '8-9':['国际土著人日'],
        '8-12':['国际青年节'],
        '8-14':['绿色情人节'],
        '8-19':['世界人道主义日', '中国医师节'],
        '8-22':['邓小平诞辰纪念日'],
        '8-29':['全国测绘法宣传日'],
        '9-3':['中国抗日战争胜利纪念日'],
        '9-5':['中华慈善日'],
        '9-8':['世界扫盲日'],
        '9-9':['毛泽东逝世纪念日', '全国拒绝酒驾日'],
        '9-14':['世界清洁地球日', '相片情人节'],
        '9-15':['国际民主日'],
        '9-16':['国际臭氧层保护日'],
        '9-17':['世界骑行日'],
        '9-18':['九一八事变纪念日'],
        '9-20':['全国爱牙日'],
        '9-21':['国际和平日'],
        '9-27':['世界旅游日'],
        '9-30':['中国烈士纪念日'],
        '10-1':['国际老年人日'],
        '10-2':['国际非暴力日'],
        '10-4':['世界动物日'],
        '10-11':['国际女童日'],
        '10-10':['辛亥革命纪念日'],
        '10-13':['国际减轻自然灾害日', '中国少年先锋队诞辰日'],
        '10-14':['葡萄酒情人节'],
        '10-16':['世界粮食日'],
        '10-17':['全国扶贫日'],
        '10-20':['世界统计日'],
        '10-24':['世界发展信息日', '程序员节'],
        '10-25':['抗美援朝纪念日'],
        '11-5':['世界海啸日'],
        '11-8':['记者节'],
        '11-9':['全国消防日'],
        '11-11':['光棍节'],
        '11-12':['孙中山诞辰纪念日'],
        '11-14':['电影情人节'],
        '11-16':['国际宽容日'],
        '11-17':['国际大学生节'],
        '11-19':['世界厕所日'],
        '11-28':['恩格斯诞辰纪念日'],
        '11-29':['国际声援巴勒斯坦人民日'],
        '12-1':['世界艾滋病日'],
        '12-2':['全国交通安全日'],
        '12-3':['世界残疾人日'],
        '12-4':['全国法制宣传日'],
        '12-5':['世界弱能人士日', '国际志愿人员日'],
        '12-7':['国际民航日'],
        '12-9':['世界足球日', '国际反腐败日'],
        '12-10':['世界人权日'],
        '12-11':['国际山岳日'],
        '12-12':['西安事变纪念日'],
        '12-13':['国家公祭日'],
        '12-14':['拥抱情人节'],
        '12-18':['国际移徙者日'],
        '12-26':['毛泽东诞辰纪念日']
      },
      WEEK_FESTIVAL:{'3-0-1':'全国中小学生安全教育日','5-2-0':'母亲节','5-3-0':'全国助残日','6-3-0':'父亲节','9-3-6':'全民国防教育日','10-1-1':'世界住房日','11-4-4':'感恩节'},
      isLeapYear:function(year){
        if (year < 1600) {
          return year % 4 === 0;
        }
        return (year % 4 === 0 && year % 100 !== 0) || (year % 400 === 0);
      },
      getDaysOfMonth:function(year, month){
        var oy = year;
        var om = month;
        year *= 1;
        if(isNaN(year)){
          throw new Error('wrong solar year '+oy);
        }
        month *= 1;
        if(isNaN(month)){
          throw new Error('wrong solar month '+om);
        }
        if (1582 === year && 10 === month) {
          return 21;
        }
        var m = month-1;
        var d = this.DAYS_OF_MONTH[m];
        if (m === 1 && this.isLeapYear(year)) {
          d++;
        }
        return d;
      },
      getDaysOfYear:function(year){
        var oy = year;
        year *= 1;
        if(isNaN(year)){
          throw new Error('wrong solar year '+oy);
        }
        if (1582 === year) {
          return 355;
        }
        return this.isLeapYear(year) ? 366: 365;
      },
      getDaysInYear:function(year, month, day){
        var oy = year;
        var om = month;
        var od = day;
        year *= 1;
        if(isNaN(year)){
          throw new Error('wrong solar year '+oy);
        }
        month *= 1;
        if(isNaN(month)){
          throw new Error('wrong solar month '+om);
        }
        day *= 1;
        if(isNaN(day)){
          throw new Error('wrong solar day '+od);
        }
        var days = 0;
        for (var i = 1; i < month; i++) {
          days += this.getDaysOfMonth(year, i);
        }
        var d = day;
        if (1582 === year && 10 === month) {
          if (day >= 15) {
            d -= 10;
          } else if (day > 4) {
            throw new Error('wrong solar year '+year+' month '+month+' day '+day);
          }
        }
        days += d;
        return days;
      },
      getDaysBetween:function(ay, am, ad, by, bm, bd){
        var oay = ay;
        var oam = am;
        var oad = ad;
        var oby = by;
        var obm = bm;
        var obd = bd;
        ay *= 1;
        if(isNaN(ay)){
          throw new Error('wrong solar year '+oay);
        }
        am *= 1;
        if(isNaN(am)){
          throw new Error('wrong solar month '+oam);
        }
        ad *= 1;
        if(isNaN(ad)){
          throw new Error('wrong solar day '+oad);
        }
        by *= 1;
        if(isNaN(by)){
          throw new Error('wrong solar year '+oby);
        }
        bm *= 1;
        if(isNaN(bm)){
          throw new Error('wrong solar month '+obm);
        }
        bd *= 1;
        if(isNaN(bd)){
          throw new Error('wrong solar day '+obd);
        }

        var n;
        var days;
        var i;
        if (ay === by) {
          n = this.getDaysInYear(by, bm, bd) - this.getDaysInYear(ay, am, ad);
        } else if (ay > by) {
          days = this.getDaysOfYear(by) - this.getDaysInYear(by, bm, bd);
          for (i = by + 1; i < ay; i++) {
            days += this.getDaysOfYear(i);
          }
          days += this.getDaysInYear(ay, am, ad);
          n = -days;
        } else {
          days = this.getDaysOfYear(ay) - this.getDaysInYear(ay, am, ad);
          for (i = ay + 1; i < by; i++) {
            days += this.getDaysOfYear(i);
          }
          days += this.getDaysInYear(by, bm, bd);
          n = days;
        }
        return n;
      },
      getWeeksOfMonth:function(year, month, start){
        return Math.ceil((this.getDaysOfMonth(year, month) + Solar.fromYmd(year, month, 1).getWeek() - start)/7);
      }
    };
  })();
  var LunarUtil = (function(){
    return {
      BASE_MONTH_ZHI_INDEX:2,
      JIE_QI: ['{jq.dongZhi}', '{jq.xiaoHan}', '{jq.daHan}', '{jq.liChun}', '{jq.yuShui}', '{jq.jingZhe}', '{jq.chunFen}', '{jq.qingMing}', '{jq.guYu}', '{jq.liXia}', '{jq.xiaoMan}', '{jq.mangZhong}', '{jq.xiaZhi}', '{jq.xiaoShu}', '{jq.daShu}', '{jq.liQiu}', '{jq.chuShu}', '{jq.baiLu}', '{jq.qiuFen}', '{jq.hanLu}', '{jq.shuangJiang}', '{jq.liDong}', '{jq.xiaoXue}', '{jq.daXue}'],
      JIE_QI_IN_USE: ['DA_XUE', '{jq.dongZhi}', '{jq.xiaoHan}', '{jq.daHan}', '{jq.liChun}', '{jq.yuShui}', '{jq.jingZhe}', '{jq.chunFen}', '{jq.qingMing}', '{jq.guYu}', '{jq.liXia}', '{jq.xiaoMan}', '{jq.mangZhong}', '{jq.xiaZhi}', '{jq.xiaoShu}', '{jq.daShu}', '{jq.liQiu}', '{jq.chuShu}', '{jq.baiLu}', '{jq.qiuFen}', '{jq.hanLu}', '{jq.shuangJiang}', '{jq.liDong}', '{jq.xiaoXue}', '{jq.daXue}', 'DONG_ZHI', 'XIAO_HAN', 'DA_HAN', 'LI_CHUN', 'YU_SHUI', 'JING_ZHE'],
      CHANG_SHENG_OFFSET: {
        '{tg.jia}':1,
        '{tg.bing}':10,
        '{tg.wu}':10,
        '{tg.geng}':7,
        '{tg.ren}':4,
        '{tg.yi}':6,
        '{tg.ding}':9,
        '{tg.ji}':9,
        '{tg.xin}':0,
        '{tg.gui}':3
      },
      MONTH_ZHI:['', '{dz.yin}', '{dz.mao}', '{dz.chen}', '{dz.si}', '{dz.wu}', '{dz.wei}', '{dz.shen}', '{dz.you}', '{dz.xu}', '{dz.hai}', '{dz.zi}', '{dz.chou}'],
      CHANG_SHENG:['{ds.changSheng}', '{ds.muYu}', '{ds.guanDai}', '{ds.linGuan}', '{ds.diWang}', '{ds.shuai}', '{ds.bing}', '{ds.si}', '{ds.mu}', '{ds.jue}', '{ds.tai}', '{ds.yang}'],
      XUN:[
        '{jz.jiaZi}',
        '{jz.jiaXu}',
        '{jz.jiaShen}',
        '{jz.jiaWu}',
        '{jz.jiaChen}',
        '{jz.jiaYin}'
      ],
      XUN_KONG:[
        '{dz.xu}{dz.hai}',
        '{dz.shen}{dz.you}',
        '{dz.wu}{dz.wei}',
        '{dz.chen}{dz.si}',
        '{dz.yin}{dz.mao}',
        '{dz.zi}{dz.chou}'
      ],
      LIU_YAO:[
        '{ly.xianSheng}',
        '{ly.youYin}',
        '{ly.xianFu}',
        '{ly.foMie}',
        '{ly.daAn}',
        '{ly.chiKou}'
      ],
      HOU:['{h.first}', '{h.second}', '{h.third}'],
      WU_HOU:[
        '{h.qiuYinJie}',
        '{h.miJiao}',
        '{h.shuiQuan}',
        '{h.yanBei}',
        '{h.queShi}',
        '{h.zhiShi}',
        '{h.jiShi}',
        '{h.zhengNiao}',
        '{h.shuiZe}',
        '{h.dongFeng}',
        '{h.zheChongShiZhen}',
        '{h.yuZhi}',
        '{h.taJi}',
        '{h.houYan}',
        '{h.caoMuMengDong}',
        '{h.taoShi}',
        '{h.cangGeng}',
        '{h.yingHua}',
        '{h.xuanNiaoZhi}',
        '{h.leiNai}',
        '{h.shiDian}',
        '{h.tongShi}',
        '{h.tianShu}',
        '{h.hongShi}',
        '{h.pingShi}',
        '{h.mingJiu}',
        '{h.daiSheng}',
        '{h.louGuo}',
        '{h.qiuYinChu}',
        '{h.wangGua}',
        '{h.kuCai}',
        '{h.miCao}',
        '{h.maiQiu}',
        '{h.tangLang}',
        '{h.juShi}',
        '{h.fanShe}',
        '{h.luJia}',
        '{h.tiaoShi}',
        '{h.banXia}',
        '{h.wenFeng}',
        '{h.xiShuai}',
        '{h.yingShi}',
        '{h.fuCao}',
        '{h.tuRun}',
        '{h.daYu}',
        '{h.liangFeng}',
        '{h.baiLu}',
        '{h.hanChan}',
        '{h.yingNai}',
        '{h.tianDi}',
        '{h.heNai}',
        '{h.hongYanLai}',
        '{h.xuanNiaoGui}',
        '{h.qunNiao}',
        '{h.leiShi}',
        '{h.zheChongPiHu}',
        '{h.shuiShiHe}',
        '{h.hongYanLaiBin}',
        '{h.queRu}',
        '{h.juYou}',
        '{h.caiNai}',
        '{h.caoMuHuangLuo}',
        '{h.zheChongXianFu}',
        '{h.shuiShiBing}',
        '{h.diShi}',
        '{h.zhiRu}',
        '{h.hongCang}',
        '{h.tianQi}',
        '{h.biSe}',
        '{h.heDan}',
        '{h.huShi}',
        '{h.liTing}'
      ],
      GAN:['', '{tg.jia}', '{tg.yi}', '{tg.bing}', '{tg.ding}', '{tg.wu}', '{tg.ji}', '{tg.geng}', '{tg.xin}', '{tg.ren}', '{tg.gui}'],
      POSITION_XI:['', '{bg.gen}', '{bg.qian}', '{bg.kun}', '{bg.li}', '{bg.xun}', '{bg.gen}', '{bg.qian}', '{bg.kun}', '{bg.li}', '{bg.xun}'],
      POSITION_YANG_GUI:['', '{bg.kun}', '{bg.kun}', '{bg.dui}', '{bg.qian}', '{bg.gen}', '{bg.kan}', '{bg.li}', '{bg.gen}', '{bg.zhen}', '{bg.xun}'],
      POSITION_YIN_GUI:['', '{bg.gen}', '{bg.kan}', '{bg.qian}', '{bg.dui}', '{bg.kun}', '{bg.kun}', '{bg.gen}', '{bg.li}', '{bg.xun}', '{bg.zhen}'],
      POSITION_FU:['', '{bg.xun}', '{bg.xun}', '{bg.zhen}', '{bg.zhen}', '{bg.kan}', '{bg.li}', '{bg.kun}', '{bg.kun}', '{bg.qian}', '{bg.dui}'],
      POSITION_FU_2:['', '{bg.kan}', '{bg.kun}', '{bg.qian}', '{bg.xun}', '{bg.gen}', '{bg.kan}', '{bg.kun}', '{bg.qian}', '{bg.xun}', '{bg.gen}'],
      POSITION_CAI:['', '{bg.gen}', '{bg.gen}', '{bg.kun}', '{bg.kun}', '{bg.kan}', '{bg.kan}', '{bg.zhen}', '{bg.zhen}', '{bg.li}', '{bg.li}'],
      POSITION_TAI_SUI_YEAR: ['{bg.kan}', '{bg.gen}', '{bg.gen}', '{bg.zhen}', '{bg.xun}', '{bg.xun}', '{bg.li}', '{bg.kun}', '{bg.kun}', '{bg.dui}', '{bg.kan}', '{bg.kan}'],
      POSITION_GAN: ['{bg.zhen}', '{bg.zhen}', '{bg.li}', '{bg.li}', '{ps.center}', '{ps.center}', '{bg.dui}', '{bg.dui}', '{bg.kan}', '{bg.kan}'],
      POSITION_ZHI: ['{bg.kan}', '{ps.center}', '{bg.zhen}', '{bg.zhen}', '{ps.center}', '{bg.li}', '{bg.li}', '{ps.center}', '{bg.dui}', '{bg.dui}', '{ps.center}', '{bg.kan}'],
      POSITION_TAI_DAY:[
        '{ts.zhan}{ts.men}{ts.dui} {ps.wai}{ps.dongNan}',
        '{ts.dui}{ts.mo}{ts.ce} {ps.wai}{ps.dongNan}',
        '{ts.chu}{ts.zao}{ts.lu} {ps.wai}{ps.zhengNan}',
        '{ts.cangKu}{ts.men} {ps.wai}{ps.zhengNan}',
        '{ts.fang}{ts.chuang}{ts.xi} {ps.wai}{ps.zhengNan}',
        '{ts.zhan}{ts.men}{ts.chuang} {ps.wai}{ps.zhengNan}',
        '{ts.zhan}{ts.dui}{ts.mo} {ps.wai}{ps.zhengNan}',
        '{ts.chu}{ts.zao}{ts.ce} {ps.wai}{ps.xiNan}',
        '{ts.cangKu}{ts.lu} {ps.wai}{ps.xiNan}',
        '{ts.fang}{ts.chuang}{ts.men} {ps.wai}{ps.xiNan}',
        '{ts.zhan}{ts.men}{ts.xi} {ps.wai}{ps.xiNan}',
        '{ts.dui}{ts.mo}{ts.chuang} {ps.wai}{ps.xiNan}',
        '{ts.chu}{ts.zao}{ts.dui} {ps.wai}{ps.xiNan}',
        '{ts.cangKu}{ts.ce} {ps.wai}{ps.zhengXi}',
        '{ts.fang}{ts.chuang}{ts.lu} {ps.wai}{ps.zhengXi}',
        '{ts.zhan}{ts.daMen} {ps.wai}{ps.zhengXi}',
        '{ts.dui}{ts.mo}{ts.xi} {ps.wai}{ps.zhengXi}',
        '{ts.chu}{ts.zao}{ts.chuang} {ps.wai}{ps.zhengXi}',
        '{ts.cangKu}{ts.dui} {ps.wai}{ps.xiBei}',
        '{ts.fang}{ts.chuang}{ts.ce} {ps.wai}{ps.xiBei}',
        '{ts.zhan}{ts.men}{ts.lu} {ps.wai}{ps.xiBei}',
        '{ts.dui}{ts.mo}{ts.men} {ps.wai}{ps.xiBei}',
        '{ts.chu}{ts.zao}{ts.xi} {ps.wai}{ps.xiBei}',
        '{ts.cangKu}{ts.chuang} {ps.wai}{ps.xiBei}',
        '{ts.fang}{ts.chuang}{ts.dui} {ps.wai}{ps.zhengBei}',
        '{ts.zhan}{ts.men}{ts.ce} {ps.wai}{ps.zhengBei}',
        '{ts.dui}{ts.mo}{ts.lu} {ps.wai}{ps.zhengBei}',
        '{ts.chu}{ts.zao}{ts.men} {ps.wai}{ps.zhengBei}',
        '{ts.cangKu}{ts.xi} {ps.wai}{ps.zhengBei}',
        '{ts.zhan}{ts.fang}{ts.chuang} {ps.fangNei}{ps.bei}',
        '{ts.zhan}{ts.men}{ts.dui} {ps.fangNei}{ps.bei}',
        '{ts.dui}{ts.mo}{ts.ce} {ps.fangNei}{ps.bei}',
        '{ts.chu}{ts.zao}{ts.lu} {ps.fangNei}{ps.bei}',
        '{ts.cangKu}{ts.men} {ps.fangNei}{ps.bei}',
        '{ts.fang}{ts.chuang}{ts.xi} {ps.fangNei}{ps.center}',
        '{ts.zhan}{ts.men}{ts.chuang} {ps.fangNei}{ps.center}',
        '{ts.zhan}{ts.dui}{ts.mo} {ps.fangNei}{ps.nan}',
        '{ts.chu}{ts.zao}{ts.ce} {ps.fangNei}{ps.nan}',
        '{ts.cangKu}{ts.lu} {ps.fangNei}{ps.nan}',
        '{ts.fang}{ts.chuang}{ts.men} {ps.fangNei}{ps.xi}',
        '{ts.zhan}{ts.men}{ts.xi} {ps.fangNei}{ps.dong}',
        '{ts.dui}{ts.mo}{ts.chuang} {ps.fangNei}{ps.dong}',
        '{ts.chu}{ts.zao}{ts.dui} {ps.fangNei}{ps.dong}',
        '{ts.cangKu}{ts.ce} {ps.fangNei}{ps.dong}',
        '{ts.fang}{ts.chuang}{ts.lu} {ps.fangNei}{ps.center}',
        '{ts.zhan}{ts.daMen} {ps.wai}{ps.dongBei}',
        '{ts.dui}{ts.mo}{ts.xi} {ps.wai}{ps.dongBei}',
        '{ts.chu}{ts.zao}{ts.chuang} {ps.wai}{ps.dongBei}',
        '{ts.cangKu}{ts.dui} {ps.wai}{ps.dongBei}',
        '{ts.fang}{ts.chuang}{ts.ce} {ps.wai}{ps.dongBei}',
        '{ts.zhan}{ts.men}{ts.lu} {ps.wai}{ps.dongBei}',
        '{ts.dui}{ts.mo}{ts.men} {ps.wai}{ps.zhengDong}',
        '{ts.chu}{ts.zao}{ts.xi} {ps.wai}{ps.zhengDong}',
        '{ts.cangKu}{ts.chuang} {ps.wai}{ps.zhengDong}',
        '{ts.fang}{ts.chuang}{ts.dui} {ps.wai}{ps.zhengDong}',
        '{ts.zhan}{ts.men}{ts.ce} {ps.wai}{ps.zhengDong}',
        '{ts.dui}{ts.mo}{ts.lu} {ps.wai}{ps.dongNan}',
        '{ts.chu}{ts.zao}{ts.men} {ps.wai}{ps.dongNan}',
        '{ts.cangKu}{ts.xi} {ps.wai}{ps.dongNan}',
        '{ts.zhan}{ts.fang}{ts.chuang} {ps.wai}{ps.dongNan}'
      ],
      POSITION_TAI_MONTH:[
        '{ts.zhan}{ts.fang}{ts.chuang}',
        '{ts.zhan}{ts.hu}{ts.win}',
        '{ts.zhan}{ts.men}{ts.tang}',
        '{ts.zhan}{ts.chu}{ts.zao}',
        '{ts.zhan}{ts.fang}{ts.chuang}',
        '{ts.zhan}{ts.chuang}{ts.cang}',
        '{ts.zhan}{ts.dui}{ts.mo}',
        '{ts.zhan}{ts.ce}{ts.hu}',
        '{ts.zhan}{ts.men}{ts.fang}',
        '{ts.zhan}{ts.fang}{ts.chuang}',
        '{ts.zhan}{ts.zao}{ts.lu}',
        '{ts.zhan}{ts.fang}{ts.chuang}'
      ],
      ZHI:['', '{dz.zi}', '{dz.chou}', '{dz.yin}', '{dz.mao}', '{dz.chen}', '{dz.si}', '{dz.wu}', '{dz.wei}', '{dz.shen}', '{dz.you}', '{dz.xu}', '{dz.hai}'],
      ZHI_XING:[
        '',
        '{zx.jian}',
        '{zx.chu}',
        '{zx.man}',
        '{zx.ping}',
        '{zx.ding}',
        '{zx.zhi}',
        '{zx.po}',
        '{zx.wei}',
        '{zx.cheng}',
        '{zx.shou}',
        '{zx.kai}',
        '{zx.bi}'
      ],
      JIA_ZI:[
        '{jz.jiaZi}',
        '{jz.yiChou}',
        '{jz.bingYin}',
        '{jz.dingMao}',
        '{jz.wuChen}',
        '{jz.jiSi}',
        '{jz.gengWu}',
        '{jz.xinWei}',
        '{jz.renShen}',
        '{jz.guiYou}',
        '{jz.jiaXu}',
        '{jz.yiHai}',
        '{jz.bingZi}',
        '{jz.dingChou}',
        '{jz.wuYin}',
        '{jz.jiMao}',
        '{jz.gengChen}',
        '{jz.xinSi}',
        '{jz.renWu}',
        '{jz.guiWei}',
        '{jz.jiaShen}',
        '{jz.yiYou}',
        '{jz.bingXu}',
        '{jz.dingHai}',
        '{jz.wuZi}',
        '{jz.jiChou}',
        '{jz.gengYin}',
        '{jz.xinMao}',
        '{jz.renChen}',
        '{jz.guiSi}',
        '{jz.jiaWu}',
        '{jz.yiWei}',
        '{jz.bingShen}',
        '{jz.dingYou}',
        '{jz.wuXu}',
        '{jz.jiHai}',
        '{jz.gengZi}',
        '{jz.xinChou}',
        '{jz.renYin}',
        '{jz.guiMao}',
        '{jz.jiaChen}',
        '{jz.yiSi}',
        '{jz.bingWu}',
        '{jz.dingWei}',
        '{jz.wuShen}',
        '{jz.jiYou}',
        '{jz.gengXu}',
        '{jz.xinHai}',
        '{jz.renZi}',
        '{jz.guiChou}',
        '{jz.jiaYin}',
        '{jz.yiMao}',
        '{jz.bingChen}',
        '{jz.dingSi}',
        '{jz.wuWu}',
        '{jz.jiWei}',
        '{jz.gengShen}',
        '{jz.xinYou}',
        '{jz.renXu}',
        '{jz.guiHai}'
      ],
      TIAN_SHEN:['', '{sn.qingLong}', '{sn.mingTang}', '{sn.tianXing}', '{sn.zhuQue}', '{sn.jinKui}', '{sn.tianDe}', '{sn.baiHu}', '{sn.yuTang}', '{sn.tianLao}', '{sn.xuanWu}', '{sn.siMing}', '{sn.gouChen}'],
      ZHI_TIAN_SHEN_OFFSET: {
        '{dz.zi}': 4,
        '{dz.chou}': 2,
        '{dz.yin}': 0,
        '{dz.mao}': 10,
        '{dz.chen}': 8,
        '{dz.si}': 6,
        '{dz.wu}': 4,
        '{dz.wei}': 2,
        '{dz.shen}': 0,
        '{dz.you}': 10,
        '{dz.xu}': 8,
        '{dz.hai}': 6
      },
      TIAN_SHEN_TYPE: {
        '{sn.qingLong}': '{s.huangDao}',
        '{sn.mingTang}': '{s.huangDao}',
        '{sn.jinKui}': '{s.huangDao}',
        '{sn.tianDe}': '{s.huangDao}',
        '{sn.yuTang}': '{s.huangDao}',
        '{sn.siMing}': '{s.huangDao}',
        '{sn.tianXing}': '{s.heiDao}',
        '{sn.zhuQue}': '{s.heiDao}',
        '{sn.baiHu}': '{s.heiDao}',
        '{sn.tianLao}': '{s.heiDao}',
        '{sn.xuanWu}': '{s.heiDao}',
        '{sn.gouChen}': '{s.heiDao}'
      },
      TIAN_SHEN_TYPE_LUCK:{
        '{s.huangDao}': '{s.goodLuck}',
        '{s.heiDao}': '{s.badLuck}'
      },
      PENGZU_GAN:['', '{tg.jia}不开仓财物耗散', '{tg.yi}不栽植千株不长', '{tg.bing}不修灶必见灾殃', '{tg.ding}不剃头头必生疮', '{tg.wu}不受田田主不祥', '{tg.ji}不破券二比并亡', '{tg.geng}不经络织机虚张', '{tg.xin}不合酱主人不尝', '{tg.ren}不泱水更难提防', '{tg.gui}不词讼理弱敌强'],
      PENGZU_ZHI:['', '{dz.zi}不问卜自惹祸殃', '{dz.chou}不冠带主不还乡', '{dz.yin}不祭祀神鬼不尝', '{dz.mao}不穿井水泉不香', '{dz.chen}不哭泣必主重丧', '{dz.si}不远行财物伏藏', '{dz.wu}不苫盖屋主更张', '{dz.wei}不服药毒气入肠', '{dz.shen}不安床鬼祟入房', '{dz.you}不会客醉坐颠狂', '{dz.xu}不吃犬作怪上床', '{dz.hai}不嫁娶不利新郎'],
      NUMBER:['{n.zero}', '{n.one}', '{n.two}', '{n.three}', '{n.four}', '{n.five}', '{n.six}', '{n.seven}', '{n.eight}', '{n.nine}', '{n.ten}', '{n.eleven}', '{n.twelve}'],
      MONTH:[
        '',
        '{m.one}',
        '{m.two}',
        '{m.three}',
        '{m.four}',
        '{m.five}',
        '{m.six}',
        '{m.seven}',
        '{m.eight}',
        '{m.nine}',
        '{m.ten}',
        '{m.eleven}',
        '{m.twelve}'
      ],
      SEASON:[
        '',
        '{od.first}{sz.chun}',
        '{od.second}{sz.chun}',
        '{od.third}{sz.chun}',
        '{od.first}{sz.xia}',
        '{od.second}{sz.xia}',
        '{od.third}{sz.xia}',
        '{od.first}{sz.qiu}',
        '{od.second}{sz.qiu}',
        '{od.third}{sz.qiu}',
        '{od.first}{sz.dong}',
        '{od.second}{sz.dong}',
        '{od.third}{sz.dong}'
      ],
      SHENGXIAO:['', '{sx.rat}', '{sx.ox}', '{sx.tiger}', '{sx.rabbit}', '{sx.dragon}', '{sx.snake}', '{sx.horse}', '{sx.goat}', '{sx.monkey}', '{sx.rooster}', '{sx.dog}', '{sx.pig}'],
      DAY:[
        '',
        '{d.one}',
        '{d.two}',
        '{d.three}',
        '{d.four}',
        '{d.five}',
        '{d.six}',
        '{d.seven}',
        '{d.eight}',
        '{d.nine}',
        '{d.ten}',
        '{d.eleven}',
        '{d.twelve}',
        '{d.thirteen}',
        '{d.fourteen}',
        '{d.fifteen}',
        '{d.sixteen}',
        '{d.seventeen}',
        '{d.eighteen}',
        '{d.nighteen}',
        '{d.twenty}',
        '{d.twentyOne}',
        '{d.twentyTwo}',
        '{d.twentyThree}',
        '{d.twentyFour}',
        '{d.twentyFive}',
        '{d.twentySix}',
        '{d.twentySeven}',
        '{d.twentyEight}',
        '{d.twentyNine}',
        '{d.thirty}'
      ],
      YUE_XIANG:[
        '',
        '{yx.shuo}',
        '{yx.jiShuo}',
        '{yx.eMeiXin}',
        '{yx.eMeiXin}',
        '{yx.eMei}',
        '{yx.xi}',
        '{yx.shangXian}',
        '{yx.shangXian}',
        '{yx.jiuYe}',
        '{yx.night}',
        '{yx.night}',
        '{yx.night}',
        '{yx.jianYingTu}',
        '{yx.xiaoWang}',
        '{yx.wang}',
        '{yx.jiWang}',
        '{yx.liDai}',
        '{yx.juDai}',
        '{yx.qinDai}',
        '{yx.gengDai}',
        '{yx.jianKuiTu}',
        '{yx.xiaXian}',
        '{yx.xiaXian}',
        '{yx.youMing}',
        '{yx.youMing}',
        '{yx.eMeiCan}',
        '{yx.eMeiCan}',
        '{yx.can}',
        '{yx.xiao}',
        '{yx.hui}'
      ],
      XIU: {
        '{dz.shen}1': '{xx.bi}',
        '{dz.shen}2': '{xx.yi}',
        '{dz.shen}3': '{xx.ji}',
        '{dz.shen}4': '{xx.kui}',
        '{dz.shen}5': '{xx.gui}',
        '{dz.shen}6': '{xx.di}',
        '{dz.shen}0': '{xx.xu}',
        '{dz.zi}1': '{xx.bi}',
        '{dz.zi}2': '{xx.yi}',
        '{dz.zi}3': '{xx.ji}',
        '{dz.zi}4': '{xx.kui}',
        '{dz.zi}5': '{xx.gui}',
        '{dz.zi}6': '{xx.di}',
        '{dz.zi}0': '{xx.xu}',
        '{dz.chen}1': '{xx.bi}',
        '{dz.chen}2': '{xx.yi}',
        '{dz.chen}3': '{xx.ji}',
        '{dz.chen}4': '{xx.kui}',
        '{dz.chen}5': '{xx.gui}',
        '{dz.chen}6': '{xx.di}',
        '{dz.chen}0': '{xx.xu}',
        '{dz.si}1': '{xx.wei}',
        '{dz.si}2': '{xx.zi}',
        '{dz.si}3': '{xx.zhen}',
        '{dz.si}4': '{xx.dou}',
        '{dz.si}5': '{xx.lou}',
        '{dz.si}6': '{xx.liu}',
        '{dz.si}0': '{xx.fang}',
        '{dz.you}1': '{xx.wei}',
        '{dz.you}2': '{xx.zi}',
        '{dz.you}3': '{xx.zhen}',
        '{dz.you}4': '{xx.dou}',
        '{dz.you}5': '{xx.lou}',
        '{dz.you}6': '{xx.liu}',
        '{dz.you}0': '{xx.fang}',
        '{dz.chou}1': '{xx.wei}',
        '{dz.chou}2': '{xx.zi}',
        '{dz.chou}3': '{xx.zhen}',
        '{dz.chou}4': '{xx.dou}',
        '{dz.chou}5': '{xx.lou}',
        '{dz.chou}6': '{xx.liu}',
        '{dz.chou}0': '{xx.fang}',
        '{dz.yin}1': '{xx.xin}',
        '{dz.yin}2': '{xx.shi}',
        '{dz.yin}3': '{xx.can}',
        '{dz.yin}4': '{xx.jiao}',
        '{dz.yin}5': '{xx.niu}',
        '{dz.yin}6': '{xx.vei}',
        '{dz.yin}0': '{xx.xing}',
        '{dz.wu}1': '{xx.xin}',
        '{dz.wu}2': '{xx.shi}',
        '{dz.wu}3': '{xx.can}',
        '{dz.wu}4': '{xx.jiao}',
        '{dz.wu}5': '{xx.niu}',
        '{dz.wu}6': '{xx.vei}',
        '{dz.wu}0': '{xx.xing}',
        '{dz.xu}1': '{xx.xin}',
        '{dz.xu}2': '{xx.shi}',
        '{dz.xu}3': '{xx.can}',
        '{dz.xu}4': '{xx.jiao}',
        '{dz.xu}5': '{xx.niu}',
        '{dz.xu}6': '{xx.vei}',
        '{dz.xu}0': '{xx.xing}',
        '{dz.hai}1': '{xx.zhang}',
        '{dz.hai}2': '{xx.tail}',
        '{dz.hai}3': '{xx.qiang}',
        '{dz.hai}4': '{xx.jing}',
        '{dz.hai}5': '{xx.kang}',
        '{dz.hai}6': '{xx.nv}',
        '{dz.hai}0': '{xx.mao}',
        '{dz.mao}1': '{xx.zhang}',
        '{dz.mao}2': '{xx.tail}',
        '{dz.mao}3': '{xx.qiang}',
        '{dz.mao}4': '{xx.jing}',
        '{dz.mao}5': '{xx.kang}',
        '{dz.mao}6': '{xx.nv}',
        '{dz.mao}0': '{xx.mao}',
        '{dz.wei}1': '{xx.zhang}',
        '{dz.wei}2': '{xx.tail}',
        '{dz.wei}3': '{xx.qiang}',
        '{dz.wei}4': '{xx.jing}',
        '{dz.wei}5': '{xx.kang}',
        '{dz.wei}6': '{xx.nv}',
        '{dz.wei}0': '{xx.mao}'
      },
      XIU_LUCK:{
        '{xx.jiao}': '{s.goodLuck}',
        '{xx.kang}': '{s.badLuck}',
        '{xx.di}': '{s.badLuck}',
        '{xx.fang}': '{s.goodLuck}',
        '{xx.xin}': '{s.badLuck}',
        '{xx.tail}': '{s.goodLuck}',
        '{xx.ji}': '{s.goodLuck}',
        '{xx.dou}': '{s.goodLuck}',
        '{xx.niu}': '{s.badLuck}',
        '{xx.nv}': '{s.badLuck}',
        '{xx.xu}': '{s.badLuck}',
        '{xx.wei}': '{s.badLuck}',
        '{xx.shi}': '{s.goodLuck}',
        '{xx.qiang}': '{s.goodLuck}',
        '{xx.kui}': '{s.badLuck}',
        '{xx.lou}': '{s.goodLuck}',
        '{xx.vei}': '{s.goodLuck}',
        '{xx.mao}': '{s.badLuck}',
        '{xx.bi}': '{s.goodLuck}',
        '{xx.zi}': '{s.badLuck}',
        '{xx.can}': '{s.goodLuck}',
        '{xx.jing}': '{s.goodLuck}',
        '{xx.gui}': '{s.badLuck}',
        '{xx.liu}': '{s.badLuck}',
        '{xx.xing}': '{s.badLuck}',
        '{xx.zhang}': '{s.goodLuck}',
        '{xx.yi}': '{s.badLuck}',
        '{xx.zhen}': '{s.goodLuck}'
      },
      XIU_SONG:{
        '{xx.jiao}': '角星造作主荣昌，外进田财及女郎，嫁娶婚姻出贵子，文人及第见君王，惟有埋葬不可用，三年之后主瘟疫，起工修筑坟基地，堂前立见主人凶。',
        '{xx.kang}': '亢星造作长房当，十日之中主有殃，田地消磨官失职，接运定是虎狼伤，嫁娶婚姻用此日，儿孙新妇守空房，埋葬若还用此日，当时害祸主重伤。',
        '{xx.di}': '氐星造作主灾凶，费尽田园仓库空，埋葬不可用此日，悬绳吊颈祸重重，若是婚姻离别散，夜招浪子入房中，行船必定遭沉没，更生聋哑子孙穷。',
        '{xx.fang}': '房星造作田园进，钱财牛马遍山岗，更招外处田庄宅，荣华富贵福禄康，埋葬若然用此日，高官进职拜君王，嫁娶嫦娥至月殿，三年抱子至朝堂。',
        '{xx.xin}': '心星造作大为凶，更遭刑讼狱囚中，忤逆官非宅产退，埋葬卒暴死相从，婚姻若是用此日，子死儿亡泪满胸，三年之内连遭祸，事事教君没始终。',
        '{xx.tail}': '尾星造作主天恩，富贵荣华福禄增，招财进宝兴家宅，和合婚姻贵子孙，埋葬若能依此日，男清女正子孙兴，开门放水招田宅，代代公侯远播名。',
        '{xx.ji}': '箕星造作主高强，岁岁年年大吉昌，埋葬修坟大吉利，田蚕牛马遍山岗，开门放水招田宅，箧满金银谷满仓，福荫高官加禄位，六亲丰禄乐安康。',
        '{xx.dou}': '斗星造作主招财，文武官员位鼎台，田宅家财千万进，坟堂修筑贵富来，开门放水招牛马，旺蚕男女主和谐，遇此吉宿来照护，时支福庆永无灾。',
        '{xx.niu}': '牛星造作主灾危，九横三灾不可推，家宅不安人口退，田蚕不利主人衰，嫁娶婚姻皆自损，金银财谷渐无之，若是开门并放水，牛猪羊马亦伤悲。',
        '{xx.nv}': '女星造作损婆娘，兄弟相嫌似虎狼，埋葬生灾逢鬼怪，颠邪疾病主瘟惶，为事遭官财失散，泻利留连不可当，开门放水用此日，全家财散主离乡。',
        '{xx.xu}': '虚星造作主灾殃，男女孤眠不一双，内乱风声无礼节，儿孙媳妇伴人床，开门放水遭灾祸，虎咬蛇伤又卒亡，三三五五连年病，家破人亡不可当。',
        '{xx.wei}': '危星不可造高楼，自遭刑吊见血光，三年孩子遭水厄，后生出外永不还，埋葬若还逢此日，周年百日取高堂，三年两载一悲伤，开门放水到官堂。',
        '{xx.shi}': '室星修造进田牛，儿孙代代近王侯，家贵荣华天上至，寿如彭祖八千秋，开门放水招财帛，和合婚姻生贵儿，埋葬若能依此日，门庭兴旺福无休。',
        '{xx.qiang}': '壁星造作主增财，丝蚕大熟福滔天，奴婢自来人口进，开门放水出英贤，埋葬招财官品进，家中诸事乐陶然，婚姻吉利主贵子，早播名誉著祖鞭。',
        '{xx.kui}': '奎星造作得祯祥，家内荣和大吉昌，若是埋葬阴卒死，当年定主两三伤，看看军令刑伤到，重重官事主瘟惶，开门放水遭灾祸，三年两次损儿郎。',
        '{xx.lou}': '娄星修造起门庭，财旺家和事事兴，外进钱财百日进，一家兄弟播高名，婚姻进益生贵子，玉帛金银箱满盈，放水开门皆吉利，男荣女贵寿康宁。',
        '{xx.vei}': '胃星造作事如何，家贵荣华喜气多，埋葬贵临官禄位，夫妇齐眉永保康，婚姻遇此家富贵，三灾九祸不逢他，从此门前多吉庆，儿孙代代拜金阶。',
        '{xx.mao}': '昴星造作进田牛，埋葬官灾不得休，重丧二日三人死，尽卖田园不记增，开门放水招灾祸，三岁孩儿白了头，婚姻不可逢此日，死别生离是可愁。',
        '{xx.bi}': '毕星造作主光前，买得田园有余钱，埋葬此日添官职，田蚕大熟永丰年，开门放水多吉庆，合家人口得安然，婚姻若得逢此日，生得孩儿福寿全。',
        '{xx.zi}': '觜星造作有徒刑，三年必定主伶丁，埋葬卒死多因此，取定寅年使杀人，三丧不止皆由此，一人药毒二人身，家门田地皆退败，仓库金银化作尘。',
        '{xx.can}': '参星造作旺人家，文星照耀大光华，只因造作田财旺，埋葬招疾哭黄沙，开门放水加官职，房房子孙见田加，婚姻许遁遭刑克，男女朝开幕落花。',
        '{xx.jing}': '井星造作旺蚕田，金榜题名第一光，埋葬须防惊卒死，狂颠风疾入黄泉，开门放水招财帛，牛马猪羊旺莫言，贵人田塘来入宅，儿孙兴旺有余钱。',
        '{xx.gui}': '鬼星起造卒人亡，堂前不见主人郎，埋葬此日官禄至，儿孙代代近君王，开门放水须伤死，嫁娶夫妻不久长，修土筑墙伤产女，手扶双女泪汪汪。',
        '{xx.liu}': '柳星造作主遭官，昼夜偷闭不暂安，埋葬瘟惶多疾病，田园退尽守冬寒，开门放水遭聋瞎，腰驼背曲似弓弯，更有棒刑宜谨慎，妇人随客走盘桓。',
        '{xx.xing}': '星宿日好造新房，进职加官近帝王，不可埋葬并放水，凶星临位女人亡，生离死别无心恋，要自归休别嫁郎，孔子九曲殊难度，放水开门天命伤。',
        '{xx.zhang}': '张星日好造龙轩，年年并见进庄田，埋葬不久升官职，代代为官近帝前，开门放水招财帛，婚姻和合福绵绵，田蚕人满仓库满，百般顺意自安然。',
        '{xx.yi}': '翼星不利架高堂，三年二载见瘟惶，埋葬若还逢此日，子孙必定走他乡，婚姻此日不宜利，归家定是不相当，开门放水家须破，少女恋花贪外郎。',
        '{xx.zhen}': '轸星临水造龙宫，代代为官受皇封，富贵荣华增寿禄，库满仓盈自昌隆，埋葬文昌来照助，宅舍安宁不见凶，更有为官沾帝宠，婚姻龙子入龙宫。'
      },
      ZHENG:{
        '{xx.jiao}': '{wx.mu}',
        '{xx.jing}': '{wx.mu}',
        '{xx.kui}': '{wx.mu}',
        '{xx.dou}': '{wx.mu}',
        '{xx.kang}': '{wx.jin}',
        '{xx.gui}': '{wx.jin}',
        '{xx.lou}': '{wx.jin}',
        '{xx.niu}': '{wx.jin}',
        '{xx.di}': '{wx.tu}',
        '{xx.liu}': '{wx.tu}',
        '{xx.vei}': '{wx.tu}',
        '{xx.nv}': '{wx.tu}',
        '{xx.fang}': '{wx.ri}',
        '{xx.xing}': '{wx.ri}',
        '{xx.mao}': '{wx.ri}',
        '{xx.xu}': '{wx.ri}',
        '{xx.xin}': '{wx.yue}',
        '{xx.zhang}': '{wx.yue}',
        '{xx.bi}': '{wx.yue}',
        '{xx.wei}': '{wx.yue}',
        '{xx.tail}': '{wx.huo}',
        '{xx.yi}': '{wx.huo}',
        '{xx.zi}': '{wx.huo}',
        '{xx.shi}': '{wx.huo}',
        '{xx.ji}': '{wx.shui}',
        '{xx.zhen}': '{wx.shui}',
        '{xx.can}': '{wx.shui}',
        '{xx.qiang}': '{wx.shui}'
      },
      ANIMAL:{
        '{xx.jiao}': '{dw.jiao}',
        '{xx.dou}': '{dw.xie}',
        '{xx.kui}': '{dw.lang}',
        '{xx.jing}': '{dw.han}',
        '{xx.kang}': '{dw.long}',
        '{xx.niu}': '{dw.niu}',
        '{xx.lou}': '{dw.gou}',
        '{xx.gui}': '{dw.yang}',
        '{xx.nv}': '{dw.fu}',
        '{xx.di}': '{dw.he}',
        '{xx.vei}': '{dw.zhi}',
        '{xx.liu}': '{dw.zhang}',
        '{xx.fang}': '{dw.tu}',
        '{xx.xu}': '{dw.shu}',
        '{xx.mao}': '{dw.ji}',
        '{xx.xing}': '{dw.ma}',
        '{xx.xin}': '{dw.huLi}',
        '{xx.wei}': '{dw.yan}',
        '{xx.bi}': '{dw.wu}',
        '{xx.zhang}': '{dw.lu}',
        '{xx.tail}': '{dw.hu}',
        '{xx.shi}': '{dw.zhu}',
        '{xx.zi}': '{dw.hou}',
        '{xx.yi}': '{dw.she}',
        '{xx.ji}': '{dw.bao}',
        '{xx.qiang}': '{dw.xu}',
        '{xx.can}': '{dw.yuan}',
        '{xx.zhen}': '{dw.yin}'
      },
      GONG:{
        '{xx.jiao}': '{ps.dong}',
        '{xx.jing}': '{ps.nan}',
        '{xx.kui}': '{ps.xi}',
        '{xx.dou}': '{ps.bei}',
        '{xx.kang}': '{ps.dong}',
        '{xx.gui}': '{ps.nan}',
        '{xx.lou}': '{ps.xi}',
        '{xx.niu}': '{ps.bei}',
        '{xx.di}': '{ps.dong}',
        '{xx.liu}': '{ps.nan}',
        '{xx.vei}': '{ps.xi}',
        '{xx.nv}': '{ps.bei}',
        '{xx.fang}': '{ps.dong}',
        '{xx.xing}': '{ps.nan}',
        '{xx.mao}': '{ps.xi}',
        '{xx.xu}': '{ps.bei}',
        '{xx.xin}': '{ps.dong}',
        '{xx.zhang}': '{ps.nan}',
        '{xx.bi}': '{ps.xi}',
        '{xx.wei}': '{ps.bei}',
        '{xx.tail}': '{ps.dong}',
        '{xx.yi}': '{ps.nan}',
        '{xx.zi}': '{ps.xi}',
        '{xx.shi}': '{ps.bei}',
        '{xx.ji}': '{ps.dong}',
        '{xx.zhen}': '{ps.nan}',
        '{xx.can}': '{ps.xi}',
        '{xx.qiang}': '{ps.bei}'
      },
      SHOU:{
        '{ps.dong}':'{sn.qingLong}',
        '{ps.nan}':'{sn.zhuQue}',
        '{ps.xi}':'{sn.baiHu}',
        '{ps.bei}':'{sn.xuanWu}'
      },
      FESTIVAL:{
        '1-1':'{jr.chunJie}',
        '1-15':'{jr.yuanXiao}',
        '2-2':'{jr.longTou}',
        '5-5':'{jr.duanWu}',
        '7-7':'{jr.qiXi}',
        '8-15':'{jr.zhongQiu}',
        '9-9':'{jr.chongYang}',
        '12-8':'{jr.laBa}'
      },
      OTHER_FESTIVAL:{'1-4':['接神日'],'1-5':['隔开日'],'1-7':['人日'],'1-8':['谷日','顺星节'],'1-9':['天日'],'1-10':['地日'],'1-20':['天穿节'],'1-25':['填仓节'],'1-30':['正月晦'],'2-1':['中和节'],'2-2':['社日节'],'3-3':['上巳节'],'5-20':['分龙节'],'5-25':['会龙节'],'6-6':['天贶节'],'6-24':['观莲节'],'6-25':['五谷母节'],'7-15':['中元节'],'7-22':['财神节'],'7-29':['地藏节'],'8-1':['天灸日'],'10-1':['寒衣节'],'10-10':['十成节'],'10-15':['下元节'],'12-7':['驱傩日'],'12-16':['尾牙'],'12-24':['祭灶日']},
      CHONG:['{dz.wu}', '{dz.wei}', '{dz.shen}', '{dz.you}', '{dz.xu}', '{dz.hai}', '{dz.zi}', '{dz.chou}', '{dz.yin}', '{dz.mao}', '{dz.chen}', '{dz.si}'],
      CHONG_GAN:['{tg.wu}', '{tg.ji}', '{tg.geng}', '{tg.xin}', '{tg.ren}', '{tg.gui}', '{tg.jia}', '{tg.yi}', '{tg.bing}', '{tg.ding}'],
      CHONG_GAN_TIE:['{tg.ji}', '{tg.wu}', '{tg.xin}', '{tg.geng}', '{tg.gui}', '{tg.ren}', '{tg.yi}', '{tg.jia}', '{tg.ding}', '{tg.bing}'],
      CHONG_GAN_4:['{tg.geng}', '{tg.xin}', '{tg.ren}', '{tg.gui}', '', '', '{tg.jia}', '{tg.yi}', '{tg.bing}', '{tg.ding}'],
      HE_GAN_5:['{tg.ji}', '{tg.geng}', '{tg.xin}', '{tg.ren}', '{tg.gui}', '{tg.jia}', '{tg.yi}', '{tg.bing}', '{tg.ding}', '{tg.wu}'],
      HE_ZHI_6:['{dz.chou}', '{dz.zi}', '{dz.hai}', '{dz.xu}', '{dz.you}', '{dz.shen}', '{dz.wei}', '{dz.wu}', '{dz.si}', '{dz.chen}', '{dz.mao}', '{dz.yin}'],
      SHA:{
        '{dz.zi}':'{ps.nan}',
        '{dz.chou}':'{ps.dong}',
        '{dz.yin}':'{ps.bei}',
        '{dz.mao}':'{ps.xi}',
        '{dz.chen}':'{ps.nan}',
        '{dz.si}':'{ps.dong}',
        '{dz.wu}':'{ps.bei}',
        '{dz.wei}':'{ps.xi}',
        '{dz.shen}':'{ps.nan}',
        '{dz.you}':'{ps.dong}',
        '{dz.xu}':'{ps.bei}',
        '{dz.hai}':'{ps.xi}'
      },
      POSITION_DESC:{
        '{bg.kan}':'{ps.zhengBei}',
        '{bg.gen}':'{ps.dongBei}',
        '{bg.zhen}':'{ps.zhengDong}',
        '{bg.xun}':'{ps.dongNan}',
        '{bg.li}':'{ps.zhengNan}',
        '{bg.kun}':'{ps.xiNan}',
        '{bg.dui}':'{ps.zhengXi}',
        '{bg.qian}':'{ps.xiBei}',
        '{ps.center}':'{ps.zhong}'
      },
      NAYIN:{
        '{jz.jiaZi}': '{ny.haiZhong}{wx.jin}',
        '{jz.jiaWu}': '{ny.shaZhong}{wx.jin}',
        '{jz.bingYin}': '{ny.luZhong}{wx.huo}',
        '{jz.bingShen}': '{ny.shanXia}{wx.huo}',
        '{jz.wuChen}': '{ny.daLin}{wx.mu}',
        '{jz.wuXu}': '{ny.pingDi}{wx.mu}',
        '{jz.gengWu}': '{ny.luPang}{wx.tu}',
        '{jz.gengZi}': '{ny.biShang}{wx.tu}',
        '{jz.renShen}': '{ny.jianFeng}{wx.jin}',
        '{jz.renYin}': '{ny.jinBo}{wx.jin}',
        '{jz.jiaXu}': '{ny.shanTou}{wx.huo}',
        '{jz.jiaChen}': '{ny.fuDeng}{wx.huo}',
        '{jz.bingZi}': '{ny.jianXia}{wx.shui}',
        '{jz.bingWu}': '{ny.tianHe}{wx.shui}',
        '{jz.wuYin}': '{ny.chengTou}{wx.tu}',
        '{jz.wuShen}': '{ny.daYi}{wx.tu}',
        '{jz.gengChen}': '{ny.baiLa}{wx.jin}',
        '{jz.gengXu}': '{ny.chaiChuan}{wx.jin}',
        '{jz.renWu}': '{ny.yangLiu}{wx.mu}',
        '{jz.renZi}': '{ny.sangZhe}{wx.mu}',
        '{jz.jiaShen}': '{ny.quanZhong}{wx.shui}',
        '{jz.jiaYin}': '{ny.daXi}{wx.shui}',
        '{jz.bingXu}': '{ny.wuShang}{wx.tu}',
        '{jz.bingChen}': '{ny.shaZhong}{wx.tu}',
        '{jz.wuZi}': '{ny.piLi}{wx.huo}',
        '{jz.wuWu}': '{ny.tianShang}{wx.huo}',
        '{jz.gengYin}': '{ny.songBo}{wx.mu}',
        '{jz.gengShen}': '{ny.shiLiu}{wx.mu}',
        '{jz.renChen}': '{ny.changLiu}{wx.shui}',
        '{jz.renXu}': '{ny.daHai}{wx.shui}',
        '{jz.yiChou}': '{ny.haiZhong}{wx.jin}',
        '{jz.yiWei}': '{ny.shaZhong}{wx.jin}',
        '{jz.dingMao}': '{ny.luZhong}{wx.huo}',
        '{jz.dingYou}': '{ny.shanXia}{wx.huo}',
        '{jz.jiSi}': '{ny.daLin}{wx.mu}',
        '{jz.jiHai}': '{ny.pingDi}{wx.mu}',
        '{jz.xinWei}': '{ny.luPang}{wx.tu}',
        '{jz.xinChou}': '{ny.biShang}{wx.tu}',
        '{jz.guiYou}': '{ny.jianFeng}{wx.jin}',
        '{jz.guiMao}': '{ny.jinBo}{wx.jin}',
        '{jz.yiHai}': '{ny.shanTou}{wx.huo}',
        '{jz.yiSi}': '{ny.fuDeng}{wx.huo}',
        '{jz.dingChou}': '{ny.jianXia}{wx.shui}',
        '{jz.dingWei}': '{ny.tianHe}{wx.shui}',
        '{jz.jiMao}': '{ny.chengTou}{wx.tu}',
        '{jz.jiYou}': '{ny.daYi}{wx.tu}',
        '{jz.xinSi}': '{ny.baiLa}{wx.jin}',
        '{jz.xinHai}': '{ny.chaiChuan}{wx.jin}',
        '{jz.guiWei}': '{ny.yangLiu}{wx.mu}',
        '{jz.guiChou}': '{ny.sangZhe}{wx.mu}',
        '{jz.yiYou}': '{ny.quanZhong}{wx.shui}',
        '{jz.yiMao}': '{ny.daXi}{wx.shui}',
        '{jz.dingHai}': '{ny.wuShang}{wx.tu}',
        '{jz.dingSi}': '{ny.shaZhong}{wx.tu}',
        '{jz.jiChou}': '{ny.piLi}{wx.huo}',
        '{jz.jiWei}': '{ny.tianShang}{wx.huo}',
        '{jz.xinMao}': '{ny.songBo}{wx.mu}',
        '{jz.xinYou}': '{ny.shiLiu}{wx.mu}',
        '{jz.guiSi}': '{ny.changLiu}{wx.shui}',
        '{jz.guiHai}': '{ny.daHai}{wx.shui}'
      },
      WU_XING_GAN:{
        '{tg.jia}':'{wx.mu}',
        '{tg.yi}':'{wx.mu}',
        '{tg.bing}':'{wx.huo}',
        '{tg.ding}':'{wx.huo}',
        '{tg.wu}':'{wx.tu}',
        '{tg.ji}':'{wx.tu}',
        '{tg.geng}':'{wx.jin}',
        '{tg.xin}':'{wx.jin}',
        '{tg.ren}':'{wx.shui}',
        '{tg.gui}':'{wx.shui}'
      },
      WU_XING_ZHI:{
        '{dz.yin}':'{wx.mu}',
        '{dz.mao}':'{wx.mu}',
        '{dz.si}':'{wx.huo}',
        '{dz.wu}':'{wx.huo}',
        '{dz.chen}':'{wx.tu}',
        '{dz.chou}':'{wx.tu}',
        '{dz.xu}':'{wx.tu}',
        '{dz.wei}':'{wx.tu}',
        '{dz.shen}':'{wx.jin}',
        '{dz.you}':'{wx.jin}',
        '{dz.hai}':'{wx.shui}',
        '{dz.zi}':'{wx.shui}'
      },
      SHI_SHEN:{
        '{tg.jia}{tg.jia}':'{ss.biJian}',
        '{tg.jia}{tg.yi}':'{ss.jieCai}',
        '{tg.jia}{tg.bing}':'{ss.shiShen}',
        '{tg.jia}{tg.ding}':'{ss.shangGuan}',
        '{tg.jia}{tg.wu}':'{ss.pianCai}',
        '{tg.jia}{tg.ji}':'{ss.zhengCai}',
        '{tg.jia}{tg.geng}':'{ss.qiSha}',
        '{tg.jia}{tg.xin}':'{ss.zhengGuan}',
        '{tg.jia}{tg.ren}':'{ss.pianYin}',
        '{tg.jia}{tg.gui}':'{ss.zhengYin}',
        '{tg.yi}{tg.yi}':'{ss.biJian}',
        '{tg.yi}{tg.jia}':'{ss.jieCai}',
        '{tg.yi}{tg.ding}':'{ss.shiShen}',
        '{tg.yi}{tg.bing}':'{ss.shangGuan}',
        '{tg.yi}{tg.ji}':'{ss.pianCai}',
        '{tg.yi}{tg.wu}':'{ss.zhengCai}',
        '{tg.yi}{tg.xin}':'{ss.qiSha}',
        '{tg.yi}{tg.geng}':'{ss.zhengGuan}',
        '{tg.yi}{tg.gui}':'{ss.pianYin}',
        '{tg.yi}{tg.ren}':'{ss.zhengYin}',
        '{tg.bing}{tg.bing}':'{ss.biJian}',
        '{tg.bing}{tg.ding}':'{ss.jieCai}',
        '{tg.bing}{tg.wu}':'{ss.shiShen}',
        '{tg.bing}{tg.ji}':'{ss.shangGuan}',
        '{tg.bing}{tg.geng}':'{ss.pianCai}',
        '{tg.bing}{tg.xin}':'{ss.zhengCai}',
        '{tg.bing}{tg.ren}':'{ss.qiSha}',
        '{tg.bing}{tg.gui}':'{ss.zhengGuan}',
        '{tg.bing}{tg.jia}':'{ss.pianYin}',
        '{tg.bing}{tg.yi}':'{ss.zhengYin}',
        '{tg.ding}{tg.ding}':'{ss.biJian}',
        '{tg.ding}{tg.bing}':'{ss.jieCai}',
        '{tg.ding}{tg.ji}':'{ss.shiShen}',
        '{tg.ding}{tg.wu}':'{ss.shangGuan}',
        '{tg.ding}{tg.xin}':'{ss.pianCai}',
        '{tg.ding}{tg.geng}':'{ss.zhengCai}',
        '{tg.ding}{tg.gui}':'{ss.qiSha}',
        '{tg.ding}{tg.ren}':'{ss.zhengGuan}',
        '{tg.ding}{tg.yi}':'{ss.pianYin}',
        '{tg.ding}{tg.jia}':'{ss.zhengYin}',
        '{tg.wu}{tg.wu}':'{ss.biJian}',
        '{tg.wu}{tg.ji}':'{ss.jieCai}',
        '{tg.wu}{tg.geng}':'{ss.shiShen}',
        '{tg.wu}{tg.xin}':'{ss.shangGuan}',
        '{tg.wu}{tg.ren}':'{ss.pianCai}',
        '{tg.wu}{tg.gui}':'{ss.zhengCai}',
        '{tg.wu}{tg.jia}':'{ss.qiSha}',
        '{tg.wu}{tg.yi}':'{ss.zhengGuan}',
        '{tg.wu}{tg.bing}':'{ss.pianYin}',
        '{tg.wu}{tg.ding}':'{ss.zhengYin}',
        '{tg.ji}{tg.ji}':'{ss.biJian}',
        '{tg.ji}{tg.wu}':'{ss.jieCai}',
        '{tg.ji}{tg.xin}':'{ss.shiShen}',
        '{tg.ji}{tg.geng}':'{ss.shangGuan}',
        '{tg.ji}{tg.gui}':'{ss.pianCai}',
        '{tg.ji}{tg.ren}':'{ss.zhengCai}',
        '{tg.ji}{tg.yi}':'{ss.qiSha}',
        '{tg.ji}{tg.jia}':'{ss.zhengGuan}',
        '{tg.ji}{tg.ding}':'{ss.pianYin}',
        '{tg.ji}{tg.bing}':'{ss.zhengYin}',
        '{tg.geng}{tg.geng}':'{ss.biJian}',
        '{tg.geng}{tg.xin}':'{ss.jieCai}',
        '{tg.geng}{tg.ren}':'{ss.shiShen}',
        '{tg.geng}{tg.gui}':'{ss.shangGuan}',
        '{tg.geng}{tg.jia}':'{ss.pianCai}',
        '{tg.geng}{tg.yi}':'{ss.zhengCai}',
        '{tg.geng}{tg.bing}':'{ss.qiSha}',
        '{tg.geng}{tg.ding}':'{ss.zhengGuan}',
        '{tg.geng}{tg.wu}':'{ss.pianYin}',
        '{tg.geng}{tg.ji}':'{ss.zhengYin}',
        '{tg.xin}{tg.xin}':'{ss.biJian}',
        '{tg.xin}{tg.geng}':'{ss.jieCai}',
        '{tg.xin}{tg.gui}':'{ss.shiShen}',
        '{tg.xin}{tg.ren}':'{ss.shangGuan}',
        '{tg.xin}{tg.yi}':'{ss.pianCai}',
        '{tg.xin}{tg.jia}':'{ss.zhengCai}',
        '{tg.xin}{tg.ding}':'{ss.qiSha}',
        '{tg.xin}{tg.bing}':'{ss.zhengGuan}',
        '{tg.xin}{tg.ji}':'{ss.pianYin}',
        '{tg.xin}{tg.wu}':'{ss.zhengYin}',
        '{tg.ren}{tg.ren}':'{ss.biJian}',
        '{tg.ren}{tg.gui}':'{ss.jieCai}',
        '{tg.ren}{tg.jia}':'{ss.shiShen}',
        '{tg.ren}{tg.yi}':'{ss.shangGuan}',
        '{tg.ren}{tg.bing}':'{ss.pianCai}',
        '{tg.ren}{tg.ding}':'{ss.zhengCai}',
        '{tg.ren}{tg.wu}':'{ss.qiSha}',
        '{tg.ren}{tg.ji}':'{ss.zhengGuan}',
        '{tg.ren}{tg.geng}':'{ss.pianYin}',
        '{tg.ren}{tg.xin}':'{ss.zhengYin}',
        '{tg.gui}{tg.gui}':'{ss.biJian}',
        '{tg.gui}{tg.ren}':'{ss.jieCai}',
        '{tg.gui}{tg.yi}':'{ss.shiShen}',
        '{tg.gui}{tg.jia}':'{ss.shangGuan}',
        '{tg.gui}{tg.ding}':'{ss.pianCai}',
        '{tg.gui}{tg.bing}':'{ss.zhengCai}',
        '{tg.gui}{tg.ji}':'{ss.qiSha}',
        '{tg.gui}{tg.wu}':'{ss.zhengGuan}',
        '{tg.gui}{tg.xin}':'{ss.pianYin}',
        '{tg.gui}{tg.geng}':'{ss.zhengYin}'
      },
      ZHI_HIDE_GAN:{
        '{dz.zi}': ['{tg.gui}'],
        '{dz.chou}': ['{tg.ji}', '{tg.gui}', '{tg.xin}'],
        '{dz.yin}': ['{tg.jia}', '{tg.bing}', '{tg.wu}'],
        '{dz.mao}': ['{tg.yi}'],
        '{dz.chen}': ['{tg.wu}', '{tg.yi}', '{tg.gui}'],
        '{dz.si}': ['{tg.bing}', '{tg.geng}', '{tg.wu}'],
        '{dz.wu}': ['{tg.ding}', '{tg.ji}'],
        '{dz.wei}': ['{tg.ji}', '{tg.ding}', '{tg.yi}'],
        '{dz.shen}': ['{tg.geng}', '{tg.ren}', '{tg.wu}'],
        '{dz.you}': ['{tg.xin}'],
        '{dz.xu}': ['{tg.wu}', '{tg.xin}', '{tg.ding}'],
        '{dz.hai}': ['{tg.ren}', '{tg.jia}']
      },
      YI_JI:[
        '{yj.jiSi}',
        '{yj.qiFu}',
        '{yj.qiuSi}',
        '{yj.kaiGuang}',
        '{yj.suHui}',
        '{yj.qiJiao}',
        '{yj.zhaiJiao}',
        '{yj.muYu}',
        '{yj.chouShen}',
        '{yj.zaoMiao}',
        '{yj.siZhao}',
        '{yj.fenXiang}',
        '{yj.xieTu}',
        '{yj.chuHuo}',
        '{yj.diaoKe}',
        '{yj.jiaQu}',
        '{yj.DingHun}',
        '{yj.naCai}',
        '{yj.wenMing}',
        '{yj.naXu}',
        '{yj.guiNing}',
        '{yj.anChuang}',
        '{yj.heZhang}',
        '{yj.guanJi}',
        '{yj.dingMeng}',
        '{yj.jinRenKou}',
        '{yj.caiYi}',
        '{yj.wanMian}',
        '{yj.kaiRong}',
        '{yj.xiuFen}',
        '{yj.qiZuan}',
        '{yj.poTu}',
        '{yj.anZang}',
        '{yj.liBei}',
        '{yj.chengFu}',
        '{yj.chuFu}',
        '{yj.kaiShengFen}',
        '{yj.heShouMu}',
        '{yj.ruLian}',
        '{yj.yiJiu}',
        '{yj.puDu}',
        '{yj.ruZhai}',
        '{yj.anXiang}',
        '{yj.anMen}',
        '{yj.xiuZao}',
        '{yj.qiJi}',
        '{yj.dongTu}',
        '{yj.shangLiang}',
        '{yj.shuZhu}',
        '{yj.kaiJing}',
        '{yj.zuoBei}',
        '{yj.chaiXie}',
        '{yj.poWu}',
        '{yj.huaiYuan}',
        '{yj.buYuan}',
        '{yj.faMuZuoLiang}',
        '{yj.zuoZhao}',
        '{yj.jieChu}',
        '{yj.kaiZhuYan}',
        '{yj.chuanPing}',
        '{yj.gaiWuHeJi}',
        '{yj.kaiCe}',
        '{yj.zaoCang}',
        '{yj.saiXue}',
        '{yj.pingZhi}',
        '{yj.zaoQiao}',
        '{yj.zuoCe}',
        '{yj.zhuDi}',
        '{yj.kaiChi}',
        '{yj.faMu}',
        '{yj.kaiQu}',
        '{yj.jueJing}',
        '{yj.saoShe}',
        '{yj.fangShui}',
        '{yj.zaoWu}',
        '{yj.heJi}',
        '{yj.zaoChuChou}',
        '{yj.xiuMen}',
        '{yj.dingSang}',
        '{yj.zuoLiang}',
        '{yj.xiuShi}',
        '{yj.jiaMa}',
        '{yj.kaiShi}',
        '{yj.guaBian}',
        '{yj.naChai}',
        '{yj.qiuCai}',
        '{yj.kaiCang}',
        '{yj.maiChe}',
        '{yj.zhiChan}',
        '{yj.guYong}',
        '{yj.chuHuoCai}',
        '{yj.anJiXie}',
        '{yj.zaoCheQi}',
        '{yj.jingLuo}',
        '{yj.yunNiang}',
        '{yj.zuoRan}',
        '{yj.guZhu}',
        '{yj.zaoChuan}',
        '{yj.geMi}',
        '{yj.zaiZhong}',
        '{yj.quYu}',
        '{yj.jieWang}',
        '{yj.muYang}',
        '{yj.anDuiWei}',
        '{yj.xiYi}',
        '{yj.ruXue}',
        '{yj.liFa}',
        '{yj.tanBing}',
        '{yj.jianGui}',
        '{yj.chengChuan}',
        '{yj.duShui}',
        '{yj.zhenJiu}',
        '{yj.chuXing}',
        '{yj.yiXi}',
        '{yj.fenJu}',
        '{yj.TiTou}',
        '{yj.zhengShou}',
        '{yj.naChu}',
        '{yj.buZhuo}',
        '{yj.tianLie}',
        '{yj.jiaoNiuMa}',
        '{yj.huiQinYou}',
        '{yj.fuRen}',
        '{yj.qiuYi}',
        '{yj.zhiBing}',
        '{yj.ciSong}',
        '{yj.qiJiDongTu}',
        '{yj.poWuHuaiYuan}',
        '{yj.gaiWu}',
        '{yj.zaoCangKu}',
        '{yj.liQuanJiaoYi}',
        '{yj.jiaoYi}',
        '{yj.liQuan}',
        '{yj.anJi}',
        '{yj.huiYou}',
        '{yj.qiuYiLiaoBing}',
        '{yj.zhuShi}',
        '{yj.yuShi}',
        '{yj.xingSang}',
        '{yj.duanYi}',
        '{yj.guiXiu}',
        '{s.none}'
      ],
      LU:{
        '{tg.jia}':'{dz.yin}',
        '{tg.yi}':'{dz.mao}',
        '{tg.bing}':'{dz.si}',
        '{tg.ding}':'{dz.wu}',
        '{tg.wu}':'{dz.si}',
        '{tg.ji}':'{dz.wu}',
        '{tg.geng}':'{dz.shen}',
        '{tg.xin}':'{dz.you}',
        '{tg.ren}':'{dz.hai}',
        '{tg.gui}':'{dz.zi}',
        '{dz.yin}':'{tg.jia}',
        '{dz.mao}':'{tg.yi}',
        '{dz.si}':'{tg.bing},{tg.wu}',
        '{dz.wu}':'{tg.ding},{tg.ji}',
        '{dz.shen}':'{tg.geng}',
        '{dz.you}':'{tg.xin}',
        '{dz.hai}':'{tg.ren}',
        '{dz.zi}':'{tg.gui}'
      },
      DAY_YI_JI:'30=192531010D:838454151A4C200C1E23221D212726,030F522E1F00=2430000C18:8319000776262322200C1E1D,06292C2E1F04=32020E1A26:7917155B0001025D,0F522E38201D=162E3A0A22:790F181113332C2E2D302F1554,7001203810=0E1A263202:79026A17657603,522E201F05=0D19250131:7911192C2E302F00030401060F1571292A75,707C20522F=0C18243000:4F2C2E2B383F443D433663,0F01478A20151D=0E1A320226:3840,0001202B892F=14202C3808:3807504089,8829=0E1A263202:383940,6370018A75202B454F6605=32020E1A26:38394089,0001202B22=16223A0A2E:384C,8A2020=2B3707131F:2C2E5B000739337C38802D44484C2425201F1E272621,5229701535=121E2A3606:2C2E2D2B156343364C,0F4729710D708A20036A1904=0D19250131:5040262789,0F7129033B=202C380814:5040000738,0F7D7C584F012063452B35=1A2632020E:50400089,8813=1A2632020E:69687011180F791966762627201E,0352292E8034=182430000C:291503000D332E53261F2075,0F5238584F450B=000C182430:297170192C2E2D2F2B3E363F4C,0F521563200103470B=131F2B3707:297115030102195283840D332C2E,0F1F5863201D8A02=222E3A0A16:261F1E20232289,52290058363F32=16222E3A0A:261F201E232289,8D39=0D19310125:262322271E201D21,52450F4F09=0D19253101:262322271E202189,1F4526=16222E3A0A:262322271F1E20,712906=0F1B273303:17262322274050,80387C6B2C=0915212D39:1707702C2E71291F20,0F52000106111D15=16222E3A0A:170007386A7448363F261F1E,030F79636F2026=030F1B2733:1784832C2E5B26201F,0F010D2913=182430000C:175447440D15838477656A49,2B2E1F8A202228=101C283404:70504C7889,8803=0D19250131:700F181126151E20001A7919,8D2F=0915212D39:705283845B0D2F71,0F202E4106=3606121E2A:70786289,06802E1F23=1824000C30:70076A363F,292017=202C380814:700718111A302F717566,0F2B2E2026=3B0B17232F:70545283842E71291A7933192A5D5A5040,090C384F45208A1D6B38=212D390915:7039170F45513A2C2E7129242526271F201D,00010352153A=15212D3909:703911170E2C2E2D2F4B15712952633D,092B8A2027=010D192531:702D155483840F63262720,53292F017D4F38442B2E1F4717=16222E3A0A:705C4C39171A4F0E7971295B5248,0F2E1F1D37=1A2632020E:2E260F27201F,523815292F1A22=0E1A260232:64262322271F2021,0F2F293822=2F3B0B1723:161A0F1526271F4C,586103473818=2430000C18:161A7889,292E1F0F386131=17232F3B0B:04795B3F651A5D,0F5201062016=14202C3808:04170F79195D1A637566363F76,01522E8A2039=132B37071F:0470170F191A134C8384662426232227201E,8D08=0D19253101:040370181123220F1326271E2021,29153B=0D19310125:040307177938494C,0F26207017=0E2632021A:0403010218111A17332C2E2D2B15713E6575,45382064291D=142C380820:04033918110F0D2C2E7129332D2B72528384547566,8D1C=1830000C24:040318111A17332C15290D200C7A,4745063835=0F2733031B:040318111A16175B795452848315302F6563395D,387029202E=14202C3808:04031975363F6366,0F5401202C5283842E2F1E=0E1A320226:0403080618111A16332E2F152A09537919702C5445490D75072B,8063203820=182430000C:04067033392C7161262322271E1D210C,8D2F=101C283404:3F4889,881C=2733030F1B:3F74397677658988,0F3847201D=293505111D:3F8B657789,0F2029702E7D35=111D293505:3F8B6589,1F200A=020E1A2632:3F656477,0F2B71292005=111D290535:3F6589,8810=0F1B273303:3F88,2B38200F1C=293505111D:0F83843D363F776424,15462F2C520329712A=0F1B273303:0F17795B54838458,52807C3811=121E2A3606:0F172C2E387129363F7566512D4E4461,01034752203A=172F3B0B23:0F171511793F76584C,0347200C1D20=2D39091521:0F175B3975660745514F2B4825201E211D,010352292E2E=0F1B273303:0F170070792C2E261F,040341232228=05111D2935:0F1700707129385C363F3D1F1E232226,80412B202F14=14202C3808:0F17000728705448757A,522E1F15562F05=30000C1824:0F17000102061979454F3A15477677,241F8A2021=2F3B0B1723:0F17000102060370392E52838453331F,452F2C266A79292B203810=0C18243000:0F170001020E032A70692C2E302F802D2B0D7129474C201F2322,5211183809615D34=1A2632020E:0F171170792F5B1566770001032C2B802D,29387C207134=14202C3808:0F0D33000103452E528384297115752620,63386F7014=15212D3909:0F7045332C2E71201F1D21,4701155229530327=101C283404:0F70161715232238838426271F20,7D035219=121E2A3606:0F705B0004037C5D15653F1F26,522B473809=131F2B0737:0F705215261E20,012E1F25=182430000C:0F707B7C00012F75,52201B=2531010D19:0F706A151E201D528384544466,47010C2E292F2C3820=14202C3808:0F707500261E20,382E1F05=3606121E2A:0F161A17452F0D33712C2E2B5443633F,150170208A0327=0E1A263202:0F150370002E0D3979528384532971331F1E20,477D0D=06121E2A36:0F5B8370000102060403161A494447,386A418A201A=17232F3B0B:0F03700D332C2E2971152F52838463,01004547380C26=101C283404:0F03700D33195284835329711563,01260038206B0E=131F2B3707:0F03706A4F0D332C528384532E29711563,4500750F=131F2B3707:0F0370010239332E2C19528384532971156375262720,8D18=17232F3B0B:0F0370390D332C192E2971637547202322,581528=0E1A263202:0F0302791566046F,29710D722A38528384202E4530=0E1A263202:0F030102392E15634447001F1E,293845200D707538=1E2A360612:0F0300017039712952542D2C302F80380D2A363F3349483E616320,1118150C1F2E20=33030F1B27:0F03000102700D29713963451F0C20,528338542F15806128=121E2A3606:0F030001027039452971150D332C2F6327,2052838403=2C38081420:0F030001022A0D3945297115528384637020,476A382E1F4426=010D192531:0F03390D332C1929711563261D2E2322,382000521118750C706B15=131F2B3707:0F033915666A52261E272048,382E2F6329712C0114=0D19253101:0F52838403700D332C29712E1F27201E2322,1545017505=131F2B3707:0F528400012E7129,092026=3707131F2B:0F528471295B795D2B155333565A446375661F201E272621,00016B0C4113=14202C3808:0F280001363F8B4326232220,2E1F47032F7D35=16222E3A0A:0F0211195465756679,2F384570202B6A10=15212D3909:0F0102700D332C2E2F0319528384531529716345261F2322,8D32=101C283404:0F0102037039330D5284832971152E1F0C,0026206B37=16222E3A0A:0F003854,20521D2106=020E1A2632:0F00175058,5D6B80382E16=1B2733030F:0F00701784831952712C2E1526271F,033806201F=2B3707131F:0F00701A17830E544C5C78,7129632E1F38208A452F16=15212D3909:0F00040370396A742E15444948,458A384F2021=16222E3A0A:0F005B261F20,2E2F1D=2531010D19:0F0003450D3329712C2E2F1575,528A63705A20587D7C12=17232F3B0B:0F00030D70332C2E3952838453542971156375,6B2019=1B2733030F:0F000301020D297115332E1F0C,165220262E=121E2A3606:0F00030102700D332E2C192971155383846375261F1E20,8D1F=33030F1B27:0F00030102700D19297115332C2B535448,2E45208A00=2632020E1A:0F00030102705283842E544779,2920454F754C3836=16222E3A0A:0F0052037029710D332C15,7545584F8A201D2121=121E2A3606:0F00074850,8A2036=0D25310119:0F00071A706A717677492923221E202726,80522E1F39=1E2A360612:0F006A385040740717,1F70631E=212D390915:0F006A1938271779,565A4575522F801F1E632B=121E2A3606:0F00010D0302703352838453297115632E,208A454F2B=0E1A263202:0F000170390D332E2971152F63751F1E20,52846A381F=14202C3808:0F000106387129,2E1F24=14202C3808:0F0001062E7129,522010=0814202C38:0F0001062871292E7C528384032C5C2A15767765,11185D8A206B08=131F2B0737:0F0001067C1F20,522900=202C380814:0F0001020D700339332C192A83842971152E1F0C20262322,065256386110=111D293505:0F000102700D332C2E297115383F631F20,0347562B=14202C3808:0F000102700D332C712E15261F201E,80036A61473831=0C18243000:0F000102700D335283845329711563,38048A7D45202A=14202C3808:0F000102702E15471F1E,294F2B452C2F268011=0D19253101:0F0001022E792D3E75663D19,472063703852292B39=222E3A0A16:0F0001022E154826271F1E203874362322,036312=0D19253101:0F000102032971152C2E19,4720637038522B15=111D293505:0F000102030D70332E3919528384532971152B2F201F0C,8D1B=232F3B0B17:0F000102030D7033528384534529711520,63475814=131F2B3707:0F000102030D332C2E195283845329716375261E2322,8D19=15212D3909:0F00010203700D332C2E1929711552838453637526202322,8D09=111D293505:0F00010203700D332E2F192971152B52838453631F20,8D33=1A2632020E:0F00010203700D332E2F1929711552838453261F201E2322,8D03=2E3A0A1622:0F0001020370332C2E2F1575261F,2971476A458352380C=111D293505:0F0001020370332E2F0D19297115637566302B2C3979,8D08=000C182430:0F000102037039297175261F1D21,454F2E1563410F=17232F3B0B:0F0001020370390D3319297115632E2C752620212322,8D07=3606121E2A:0F0001020370390D332C1929712E157563548384534C,20248A38=16222E3A0A:0F0001020370390D1952838453542971631F0C,152036=14202C3808:0F00010203703915632719792322,80262045297158750F=111D293505:0F00010203528384157033,752971206B452F2B262E05=3404101C28:0F00010206030D7129302F79802D7C2B5C4744,11701D2052843833=111D293505:0F00010206181139702E1F686F6A792D2C304E153375664923221D21,52296B0D800D=15212D3909:0F000102070D70332C2E19528384297115637526201E2322,8D05=2C38081420:0F0001021A175D2C19152E302F7183846379,8A20704F7545410A=131F2B3707:0F001A651707,565A58202E1F476320=121E36062A:0F11707B7C5271291E20,2E1F39=111D293505:0F11700001522E71291F20,2B07=131F2B0737:0F11700001397129,2E2002=111D293505:0F11707129,2E1F2002=131F37072B:0F1152702E2F71291F20,000103=131F37072B:0F1152702E2F71291F20,7A3A=111D293505:0F117B7C2C2E71291F20,520300=111D350529:0F110001702E2F71291F20,0621=101C280434:0F11000170717B,522E1F0A=06121E2A36:0F110001708471292E1F20,03388051561C=121E2A3606:0F1100017B7C702E7129,522B22=2D39091521:0F110039702C2E522F1574487B7C2D4E804B,098A204538612B=05111D2935:0F1118795B65170002195D,52382E8A201E=2531010D19:0F111829711500010370390D332E750C201F,4552832F382B8004=2A3606121E:0F1118175C000301027039450D29332C2E2F15631F,8A582020=31010D1925:0F1118032A0D545283841A802D2C2E2B71296366774744201F26232221,010900150C06=2C38081420:0F11180300706A2E1549466319,292F26806B382B20754506=2E3A0A1622:0F1118528384530001035C702971152B332C2E63201F1E23222621,6B75452D4F802E=111D293505:0F1118060300017B7C792E39767566261F20,7129805136=232F3B0B17:0F111800171A454F514E3A3871157765443D23221E262720,80612E1F1C=212D390915:0F11180003706A4F0D332C2E192971155363751F20262322,524746416128=3B0B17232F:0F111800037039450D2971332C632026,1F2E2B38528327=3B0B17232F:0F11180006032A0D70332E011954838471152C202322,58477D630C=0814202C38:0F1118000106287129705B032C2E302F802D4E2B201F,528458384108=380814202C:0F11180001027039302971542F7526201E,63472E151F583A=1E2A360612:0F1118000102030D70332C2E192971158384535426201E2322,471F1B=1F2B370713:0F1118000102030D70332C2E195283845329711563261F0C20,4745752522=3505111D29:0F1118000102030D70332E2C192971153953631F0C262720,5284612528=390915212D:0F111800010203700D332C2E192971152F4B49471F270C2322,52562B2029=390915212D:0F111800010203391929710D1552838453,2075708A456309410F=0A16222E3A:0F111800010206032A0D097170292D302F1575761320,521F47251D=1F2B370713:0F18000102111A1703154F2C2E382D2F807566,7163708A1F207D2A=05111D2935:0F111800017C5C2C2E7129,527015382021=2B3707131F:0F11185C0370332D152322528384636626271E,2F292C2E1F00010601=2430000C18:0F11185C0001092A0D7014692983847B7C2C2E302F802D2B,06454F208A2E=0D19253101:0F11181200171A7919547638,5215201D09=3A0A16222E:0F1A1716007015713F261F2720,5263587D2B470304=111D293505:0F1A0070153871291F20,7A7629=010D192531:0F181179005B712980152D4E2A0D533358,5270208A11=0814202C38:0F181138171A7975665B52845415,47701F8A2013=121E2A3606:0F181117795B5C007054292A0D690403332D2C2E66632B3D,8A454F3822=121E2A3606:0F1811705200012E71291F20,382A=16222E0A3A:0F1811705200012E71291F20,062B27=14202C0838:0F18117052000171291E20,2E1F27=16222E0A3A:0F18117000012E71291F20,527A06=111D290535:0F1811700001062E2F1F20,712912=14202C3808:0F181100062839707952542C2E302F03565A7566441F1E,0D29802B2029=1824300C00:0F181100012C2E7129,522025=121E2A0636:0F18110001261F20,03522E=0915212D39:0F18110001702C2E7129,6F454F098A2025=030F1B2733:0F18110001702C2E71291F0D2B152F2127,5283162014=16222E3A0A:0F18110001707B7C0D7129,52565A152B2034=17232F3B0B:0F1811000104037115454F7677657B7C392023222726210C,52092E1F27=3707131F2B:0F181100010603797B7C802D302F2B6743441F202322,2952477D2528=14202C0838:0F181100017B7C2E71291F20,036F33=0D19253101:0F18110001027939706954528384685D15565A75201E1D26,29032E11=182430000C:0F1811000102062A0D2C2D804B2B672E2F7129,70471F8A2030=17232F3B0B:0F5C707971292C2E0E032A0D6A804B2D8C2B3348634C,52110915462031=15212D3909:0F5C5B0001032A0D7052842C2E71291F20,1118517D462B=0F1B273303:0F5C111800015B712952841F20,756A251A=2733030F1B:1545332C2E2F84836375662620,0F0003700D71292B1C=0E1A320226:1516291211020056,06382007=000C182430:1551000403706A454F3A3D771F262322271E1D21,382B41522016=17232F3B0B:1500443626271F1E,29710F47380D19520337=182430000C:150001021745512E443D65262322,2B63387C18=192531010D:151A83842627202322,580F7003632E1F297C26=0E1A263202:15391A302F83845475662627201E,0F702E4629004708=3606121E2A:5B000102073911522C302F3A678C363F33490D482425200C1E2322,0F15382E1F6116=1E2A360612:5B71297000010611182A0D39792C2E332D4E80151F202621,52454F3804=2C38081420:5B11180001020328700D332C2E195283847115632F751F2720,290F476630=0C18243000:201E27262322,8902=3404101C28:2A0D11180F52848353037039156358332C2E,3820002628=010D192531:4089,030F565A61206B27=1824300C00:4089,8836=1C28340410:0370833F0F6A5215,010D582E1F202C2F2938=112935051D:03700F,79192C2E2D715275262322271F201D2136=112935051D:0370110F45510D3371290941614C522623222720,8D3B=152D390921:03047039171A533852443D363F,8D11=0F1B273303:030402111A16175B4F3A2B153E0079015D54528483696A51,7006200F05=0F1B270333:03041A174533302F56795B3E808339528454,700F292026=121E2A3606:037B7C2E2F261F20,0F14=1E2A360612:030270170F45513A2C71295283842A0D532D24252623222720,155A382E1F2F=1B2733030F:03027011170D332D2C2E2F716152838454,010F201F2C=121E2A3606:03027039450D332C2F2D2971528384636626202322,581535=212D390915:03020E0F18110D332C2E2D2F4971293E615244756653,8A202531=1B2733030F:030102703945802D2C512B7129092322270C7566,112E528325=2D39091521:030102062C2E543E3D636679,380D19462971001F=293505111D:03111A171538193E3F,0F632C2E70454F200C19=17232F3B0B:031A2B7915656A,0F177001204529710D632E2F02=32020E1A26:033945302F838475262720,297071000F2E1F3810=17232F3B0B:0339332C2E1575201E26,0F520D631F29712A72473826=390915212D:0339332C2E302B66201D1F27,0D2971010015520F6B0E=15212D3909:03392D2E332F211D201F1E27,0F7015380029710D195824=16223A0A2E:036F791E20,522E1F31=1D29350511:5283845B79037B7C802D2C2E4E302F2B38493D4463664C1F2021,0F0D712917=15212D3909:5283845303702971150D2F,388A6A6D0F2012=111D293505:528384530370331929272E2B2F631F1D20,0F156B380E=0D19253101:528384530339454F0D297115332E2F637520,0F00705802=2A3606121E:528384530339332E152C2F58631F20,380D000F2900=283404101C:528384530003010215392C20,1112180F29560D2E1F754511=15212D3909:5283845300031929150D332C2E63,0F217045208A717521=3505111D29:5283845300010670802D2C2E4E155B201F1E232221,380F71296A0E=17232F3B0B:5283845354037029711575262720,631F58000F2E38010D=111D293505:528384000103451915332C2E631F2720,29716A0D0F7019=1D29350511:5283840001032E1570637566302F391F,0F4729712030=16222E3A0A:5283845479036A2627201E,0F380D70297115012F1A=1F2B370713:528384542E03700F111869565A7566631F1E2021,297138000C31=121E2A3606:52838454443D65002C2E15495D1F,0F417D712B38630F=0D19253101:5283845444360F11756415,2C2F29016B472E2B20381D=212D390915:528384545363000103332E15,0F1F197029710D757D2032=121E2A3606:528384546315332C2E2F26201F2322,0F0D45002971756B17=192531010D:52838454754C2971150301022E,0F63206A0938268A4117=1B2733030F:52848353000103297115332E2F19,0F8A514F6A6620754526=1824300C00:528403395B2F1E20,0F012D=0B17232F3B:5254700001020612692D4E584647336375662E1F1E,71290D262037=131F2B3707:525400045B17791A565D754C7866,2E1F207C34=0F2733031B:483F89,8838=232F3B0B17:767779392623222789,152B1F1D200E=0A16222E3A:767789,528300292025=14202C3808:7665261F20,0F291A=222E3A0A16:7665262322271F201E21,0F0029807124=1824000C30:7889,292E1F24=101C283404:8D,8832=1D29350511:63767789,522E0006206B31=131F2B3707:7B7C343589,0F7038=2632020E1A:7B7C343589,520F20=0E1A260232:7B34,8812=1C28340410:02703918110F7919155283756626232227201E,012C2E1F0C29=121E2A3606:020F11161A17454F2C2E2D302F2B38434C,2070016328=1824300C00:02060418110D332C2E415B637566262322271F20,520F23=142038082C:07504089,0F010C=15212D3909:07262723221F40,0F7129523B=2430000C18:0717363F1A2C4F3A67433D8B,71290F0103471A=2531010D19:0704031118528384542D2E4E49201F1E1D2127,292B000C3B=283404101C:073F7765644889,012014=111D293505:074048261F202322,0F71454F1500018008=111D293505:07404826271F1E2089,882C=0D19253101:07565A5283845463756677261F20,010F15296120=2F3B0B1723:07487677393F89,0F2952151F1D30=111D293505:074889,06520F3808=17232F3B0B:074889,883B=131F2B3707:074889,8832=15212D3909:07762623221F1E20,000F1552296B2F2A=0D19253101:0776776A742623221F200C211D1E,11180F2F5206802B0B=04101C2834:0776776564,000F29382011=101C283404:0706397B7C794C636A48,520F7129472026=14202C3808:077C343589,880A=380814202C:076A79040363660F5D363F,52292E1F20382F15560123=16223A0A2E:076A696819,0F2918=222E3A0A16:076A171552847983546578,712970010F2D=182430000C:076A48,45752F29384C0F204F612B30=131F2B3707:076A7626271F1E20,0D0F29382F2E0E=0814202C38:07343589,065238=1C28340410:070039201F0C2789,06030F292F23=101C280434:076564,0F292002=0D19253101:073918111A17332C2E71292322271F1E20481D45548384,38002F702A=1824300C00:7C343589,8801=172F3B0B23:6A79363F65,0F292B7118=1B2733030F:6A170F19,5845754C201F4F382430=1B2733030F:6A170F1963766F,5452201F32=0C18243000:6A0339332C20528384531563,29713801000F0C47806B3B=2A3606121E:77766564000789,0F52201E8A01=202C380814:1F2027260076232289,0F29528339=0F1B330327:3435,8809=0F1B273303:34357B7C,8818=121E2A3606:34357B7C7789,0F291D=232F3B0B17:34357B7C89,0F2021=33030F1B27:34357B7C89,030F27=390915212D:34357B7C89,712917=1D29350511:3435073989,8802=2C38081420:34357C89,0111180F292006=30000C1824:34357C89,71291A=14202C3808:34357C89,8A2036=182430000C:3435000789,8835=232F3B0B17:34350089,0F2025=3707131F2B:34353989,0F2037=0D25310119:343589,0F52202D=0F1B273303:343589,0F7152290D=131F2B3707:343589,8830=121E2A3606:343589,881C=16222E3A0A:343589,8819=131F2B3707:343589,880F=15212D3909:343589,8832=14202C3808:343589,8813=0D19253101:343589,8811=17232F3B0B:343589,881E=142C380820:017018110F1A2E15495247838463462322271F,8D03=0F1B270333:0103040818111A155284262322271E20217A79708330,38472E631B=14202C3808:010670170F0E3A294152838454262322271F201E,2E1815442C=0F1B273303:01067071292C2E1F20,1103150F520A=17232F0B3B:010670181126271F202165,293816=182430000C:0106111839513A2C2E2D2F8C804B4723221F63,7152292037=0F2733031B:010203040618110F3315292A271D200C6339171A712C2E30491E21,7A21=0E1A260232:010206040318110F2E292A27200C70072C302F541F392B49,381512=1A2632020E:010206110F452C2E7129095B5226232227201F0C,58804B036B2B381C=142C380820:01023918112E2D493E52756624262322271F20,8D12=121E2A3606:008354,06462F2E1F27=030F1B2733:00797084831754,0F2E472D4E1F06=0D19250131:0079701811072C2E01060F33152627200C7A1A302F4576631F2B,8052382900=172F3B0B23:00790F072C2E0103047018111A262322271E7A302F5448637545,293815561E=101C340428:007952151E20,0F2E1F33=0F1B273303:007984831A160F1719,632E20471D6B01=152D390921:0079110F0304062A528423222627207A19701A2C2E2F5D83,294513=0F1B273303:0079181A165B332F2B262322271E2021030469702D4E49712930845D,454F05=152139092D:0079192E2F030417332D1552847A5D,4E201F=162E3A0A22:003826232277,632E20523A=0D19310125:0038262389,521513=1C28340410:00384089,0F202E157C07=04101C2834:00384089,152967631F=101C283404:00384740,0F2037=1C28340410:00387765504089,0F157C04=131F37072B:00385476,521F13=16222E3A0A:003854767789,2E1F522010=131F2B3707:003854637519,205D1D1F52151E210F=121E2A3606:003889,52201F1D4733=121E2A3606:003889,881F=212D390915:001D23221E2789,52290F2E1F202B=07131F2B37:002C7080305C784C62,2E1F472001=283404101C:004D64547589,0F292E=131F2B3707:005040,522E1F0F2C2004=3404101C28:005089,032C2E1F33=182430000C:005089,8815=192531010D:00261F23221E201D2189,8D12=131F2B3707:00261F2322271E200C89,8D1E=121E2A3606:0026271E20,2F2E1F33=16222E3A0A:002627241F1E20232289,8D33=14202C3808:002627651E20232289,881B=182430000C:00262789,292C2E1F2B2F2A=07131F2B37:00262322271F1E203F8B65,52290F038002=15212D3909:001779332D2322271E2007760304,38290F1C=1F2B370713:00173883546365756619,466115201F701D47522434=0D25310119:00170F79191A6540,712909387C2015=0E1A263202:00170F332C2E2D2F802952443F26232227201F,15637C383A=132B37071F:00170F7665776489,8D2A=390915212D:00177689,0F52804F2507=2E3A0A1622:00177179546A76,0F52443D1F2D=0915212D39:0070,0F292C2E791F13=131F2B3707:007083624C,0F38202E7D4F45471F7107=380814202C:00704F0D332C2E2D15363F261F20274C,0F2906036F4703=3404101C28:00702C2E164C157126271F1E202425363F,29386A032B0F=0F1B273303:00700F1715262720,472E386309=15212D0939:007022230726,2E17712952302F15=15212D3909:00704889,8834=1C28340410:0070784889,0345201F21=2D39091521:007007482089,2E1F58470B=0D19253101:0070071A010618110F5B52846775,6326202E=16222E3A0A:00701A17794C0F302F715475,2E454F8A20243A=0F1B330327:007018111A1617192E15382627201F656477,4F090A=0F1B273303:002E2F18110F5B3315292A26271F20210C7A70710102393E19,035A37=14202C3808:002E4344793F26271F20,03702C2F292B381A31=0E1A263202:00161A5D454F153826201E27,7D0D2904=152139092D:0004037039180F332D152952262322271F0C533A83,4117804735=1F2B370713:0004037B7C0F79494766754667,80293869208A1E=162E3A0A22:00040301067018111A0F332C15292A261E200C7A7919712F5D52838454,5617454F06=3404101C28:000403110F527079156523221E2027,0129802E1F6B1D=1830000C24:0004031A170F11332C2E302F1571292A657677451949,70201D5218=102834041C:0004031811171A5B332C2E155D52,0D29204504=17233B0B2F:00040318110F1519262322271E2021,52831F3825=3B0B17232F:00046A7966444C7765,010C202F38520F70292E31=14202C3808:003F261F202789,8836=131F2B3707:003F657789,7152290F032B3A=2632020E1A:003F651F0C2027232289,0F292B=16222E3A0A:003F89,8836=212D390915:000F76,032E1F522C292B22=2B3707131F:000F7765,2E1F7C4607=0F1B273303:000F01111A1615292A2627200C2C670279538384543E49,634512=0F1B273303:000F1320,6380382936=0F2733031B:000F1323222627,2E3829031535=0D25310119:00676589,0F200F=0C18243000:00401D232289,71290F47202B=101C283404:0040395089,8803=30000C1824:004023222089,0F291118470D=0A16222E3A:004089,0F5211=1A2632020E:004089,0F0147200B=3A0A16222E:00037039454F0D332971152C4C48,090F476341382E0A=111D293505:00037039041A26271F1E202322,0F2F2C335129452E0D3A3B=222E3A0A16:000370396A450D332F4B154C,0F208A7D41381F2E14=0F1B273303:00030401061A16170F332E71292627200C02696A45514F0D2C2D4E497A,2B0B=0F1B273303:000304111A33152D2E302F71292A5284530770022B,0F6345203B=0F1B330327:00030418111617332E2D2F292A52845407020D302B,090F452001=0F1B273303:000304080618110F1A2E2D0D3371292A2C302F7566010239454E802B,632039=2430000C18:00036A7415384878,45751F20240F522E834F2E=182430000C:000301394F2E154763751F27,0F707A802629710D192035=14202C3808:0003391983845475,2E1F0F6A702971722A0D04=0F1B270333:00483F,6338200F2A=3B0B17232F:00481F2023221E27262189,0F292C2E1B=122A36061E:0076645089,8819=202C380814:0076777566262322271F201E,0F111852290D=101C283404:00763989,0F2036=1E2A360612:00788B89,0671292E25=010D192531:00784C793989,0F29702E1F208A21=31010D1925:0006261F1E201D212322,0F2938111801=2A3606121E:00060403702C2E4C154947443D651F,0D2920=101C283404:0006522E261F20,0F712939=2632020E1A:00060724232227261F2025,520F157929382F22=31010D1925:0006547677,0F5229151F201B=0E1A320226:00061A161718110F292A0C26271F21797001022F49,470D=0814202C38:002876396577261F20,5283290F37=212D390915:0028397976771E232227,0F522E47442027=121E2A3606:006389,8822=101C280434:007B7C3989,881E=1830000C24:007B343589,8805=2E3A0A1622:00021719792B155D5466774962,010611180F292030=14202C3808:00020370454F0D3933192C2E2D156375261F202322,0F7123=0E1A260232:0002070818111A16175B153E445D5452848365647576,2038454F15=182430000C:0007385476771548,52061F2024=2D39091521:0007504089,0F29157030=15212D3909:0007504089,060F71702F2918=15212D3909:0007504089,880B=17232F0B3B:000770171989,0F2E20382F=0B17232F3B:00077089,522E1F8A202C=07131F2B37:000704036939487C4466,0F7011293821=1824000C30:000715547776,521F18=0E2632021A:0007030401021811171A0F2E2322271F1E706749528483,202F293800=0F1B330327:00077663,0F297138202C=0B17232F3B:000776776548,0F1118152E1F2017=121E2A3606:00077665776489,52830F208A14=1A2632020E:00077B7C4834353989,2952203B=2632020E1A:00076A386563,0F7D8A2066454F52754C15=1E2A360612:00076A0F3874485040,06707C2509=3606121E2A:00076A74504089,5229702C7D15=14202C3808:00076A74173926271F1E20,0F7029522B09=000C182430:00076A54196348767765,7920297115528A0D382B16=101C283404:000734357B7C3989,0F528329200C=06121E2A36:0007343589,290F7104=2E3A0A1622:0007343589,0F292F702012=182430000C:0007343589,0F71296B708003=15212D3909:0007343589,7129706300=0D19310125:0007010618111A332D302F15262322271E530270164C,560F712924=0E1A263202:000701020618111A1752848354230C7027,262038292C=111D293505:0007711F204840,010F29153814=17232F3B0B:00076527262322,1552835A201D0F382D=0D19253101:0007363F8B3989,09292C208A0F28=030F1B2733:000739483F66,0F208A2B0A=04101C2834:0007397B7C343589,0106522008=020E1A2632:0007396A48343589,0F203A=283404101C:00073934357B7C89,0F5223=3505111D29:000739343589,032010=0A16222E3A:000739343589,520F2F=111D293505:000739343589,8A200A=15212D0939:00077A7089,8817=17232F3B0B:000789,8D3B=172F3B0B23:000789,8815=1B2733030F:007C343589,881B=212D390915:007C343589,8812=15212D3909:006A79190F6F2627,6B46204538290B=380814202C:006A38075040,0F630141202B454F2D=121E2A3606:006A5040077448,702B2C0F2F292E=0B17232F3B:006A583F232227261F20,0F291547031C=232F3B0B17:006A6F391974,0F2E614447702C292F71201F38521F=31010D1925:0034353989,522E1F2B=0D19253101:00343589,060F5200=2A3606121E:00343589,7129565A01=131F2B3707:00343589,883B=111D350529:00343589,8800=152D390921:000150402627,0F292F2B1E=2733030F1B:00010F17505840,565A80385283846315=101C283404:000103020611187B7C2D4E616439201E0C26,522E474429=101C283404:0001030239450D297115332C2E4C,0F542070528438632C=101C283404:000103392E54837548,19700F58157A20381F=1830000C24:00010670175B71292A152322271E,03637C2B380F=0E1A263202:0001067052842E71291F20,030F38477533=131F2B3707:0001067011185B0D332C2E2D712909262322271F200C,0F5263250C=17232F0B3B:000106040318111A170F33292A26276A201D0C7A71077C1F1E74694F,520A=0D19253101:0001060403232226380F767754,568020152D=111D293505:000106025B75712904032D302F382B2A0D801E20,2E1F0F0C=0D19253101:00010607155B5C26271E2021165D83,38470F2920=16222E3A0A:000106073018110F3329271E0C7A0D75,3826201508=0F1B273303:00010618111A16332C2E2F2D27200C07483A450D,1552843825=0E1A263202:000102261E2027,03476F700F2971382E39=15212D3909:0001027007834878,2E388A201D17=131F2B3707:00010203450D3329152C2E2F5375,0F638A6A1D382D=0E1A263202:000102030D70332C2E29712F534426201F1E,0F38152F=121E2A3606:0001020370450D332C2E2D152971,0F52838A201D1B=1D29350511:0001020370528384631575712D2E4E3E581F1E1D,292C2B452620803A=222E3A0A16:0001020370392F2971152B54754C,458A1F0F20462C=14202C3808:0001020370392F80712B546675201E26,1F58472E152F=16222E3A0A:000102037039714515750D33,201D381F092E0F1103=32020E1A26:000102030F7039453319152E2D2F63751F0C1E20,71290D38472C=16222E3A0A:000102035270392E2D5863,0F381D2B2921201511=131F2B3707:0001020352666A,0F7020262938172F3A=2430000C18:00010203332C2E2F1558631F,0F1920707A2971264627=05111D2935:0001020311180F702E1F7952838468332D6749443E46630C1E1D21,292B2035=1C28340410:000102031118396375664819,1D4138702080291F=232F3B0B17:000102033945332C6375201D21,0F1929710D702D=101C283404:00010203390D3329152C2B751E20,2E1F54475352458316=111D293505:0001020339161745514F2C190F1A152E2D2F304979,8D13=17232F3B0B:00010203396A79637566201D211E,29387D71707A30=101C283404:000102033911170D3319152E2F0947442627201F,8D25=3505111D29:000102031811392E2D19528384543E4463751F20,152F1A290F0D=0E1A263202:0001020626232227201E,0F2E03801F0F=101C283404:0001020617385483,030F47202B6B1B=2733030F1B:000102060F17705283797823221E2027,2E712910=121E2A3606:000102062A397129797B7C2E1F2425,162F5D20262B=182430000C:0001020603691817452C2E2D498344,412B6A09633808=3A0A16222E:0001020603700F7B7C2E1F692D48302F565A586366240C21,2B151A292039=17232F3B0B:000102060717706A33392D2E4E674447482322271E210C,71292B4F2023=33030F1B27:0001020607036A5D397C2163664744,0F4E25208A08=04101C2834:000102060775261F20,71290F70150C=101C283404:00010206111803302F565A802D4E2B881F261E0C,0D0F521B=16222E3A0A:00010206090D5B7952838454685D7B7C443D77656366201F1E,030F47454F24=010D192531:000102071283542627201D210C4C78,29580F2E6352031F01=32020E1A26:00010275261E0C2322,6303706F0F292E1F19=0E2632021A:000102081A158483262322270C1E,700F292E1B=101C283404:00011A1615262322271F1E200C214C,472B0F1124=3707131F2B:00013974150726271F1E200C,0F06520D297170382B4507=17233B0B2F:000118111A16175B154C26271E200C232279302F5D528384547543,0F297C7A03=17232F3B0B:000118111A332C2E2D1571292A2627200C7A1979,387C02=172F3B0B23:000118111A332C2E2D1571292A23222627200C7A791970302F5D5283845456,387C454F1F=0E1A263202:0001081811171A160F1571292A26271E20396476452B0D,632E523813=15212D3909:00211D1E232289,8D16=0E2632021A:006526232227201F,8926=05111D2935:00657689,6B0F5225=16223A0A2E:00654C89,8D03=2A3606121E:006589,2970472008=15212D3909:001A170F5B332E2D7129261E203E5D,1503528306=152139092D:001A170F1379232227761926,71293833=1C28340410:001A1715838444363F261F1E200C2322,0F476B52036338=14202C3808:001A2B5448701938754C,152E20242510=0D19253101:0039504089,8D39=283404101C:003926271E20747677642322480C06,2E1F38=0F1B273303:0039262322271E201D210C0748766465776A,150F382939=202C380814:0039332C2E2D2F152B4644261F1E,0F7019382971637A31=192531010D:0039787989,1F2E2010=101C283404:0039787089,2E1F8A034F206B29=05111D2935:00398B7989,0F200C=131F2B3707:0039077426271F1E20,0F29713852832B632D=14202C3808:0039076A7426271F2048,0F79197029717A382C=0E1A263202:00397C343548,8929=3B0B17232F:003934357B7C89,0F2028=16222E0A3A:0039343589,8D34=16222E3A0A:0039343589,880B=111D293505:0039343589,8805=17233B0B2F:0039343589,882E=101C283404:0039343589,8806=17233B0B2F:00390103040618111A17332C2E262322271E157A7071302F45631F2075,807C2B=0915212D39:00396577647969271E2322,52012E1F2620612D=16222E3A0A:00391A6A15384C4943363F7448,0F0379472B6319=192531010D:00394C786F89,0F2E442035=182430000C:003989,882A=121E2A3606:003989,8816=13191F252B313701070D:003989,8801=0D19310125:003989,880D=0F1B273303:0018112C2E01040607332D292A09270C2322696870302F47023945,382052801C=101C340428:00190F153917701A48,472E1F200334=1F2B370713:00195475667689,5229152E2019=222E3A0A16:004C504089,0F5215470A=3A0A16222E:005C702C2F802B154C78,5A562E1F208A45466319=102834041C:0089,090F1538=131F2B3707:71297C790001062A0F802D,5215705D2F=0E1A263202:7100030170391959152E2D2F2B,0F201F4F75668A3824=030F1B2733:5483846376656419786A,298030201A=2430000C18:5452838479195D00012A0D7B7C2C2E3348156366242526201E,0F71292D=07131F2B37:54528384700001020339482D301571565A363F637566,06292B201F8A29=030F1B2733:54528384036F796A153E65,7129631D=2733030F1B:5452848303152F802C2D,2E1F208A7A700F29710C7D22=33030F1B27:118384155B20272E1F21,0F03380E=0E1A263202:1179302F842627201E,0071292E1F0E=06121E2A36:11177B7C52842C2E5B1F20,060071292F0F0E=101C283404:110F70528475660D7129,012E1F20262A=101C283404:110F03706A795215636626271E,0C012F38062C292B07=020E1A2632:110F0001702C2E7129201F,52060C=0E1A263202:110F00017052792E1F1E,71290D2B2020=293505111D:110F1A6A702C2E1952838453712F6375,45201500011D=101C340428:11037B7C2E2F7129,0F52200B=0E1A263202:11000170792C2E7129,0F52201F01=111D350529:110001527B7C2E75,0F2009=04101C2834:1100010206702D804E2B2620,0F52540D00=131F2B3707:110001392E1F20,0F712932=17232F3B0B:117154528384292C2E302D4E092A0D50407970443D,5680410023=2B3707131F:111879690001020370396A2E2D528384543E637566,0F380D58292000=222E3A0A16:111879076A1A171523221E272024,5229700F1D012E2B0C2F0B=06121E2A36:111817000106702C2E71292A0D33802D302F4E2B44,0F52252029=07131F2B37:11180F000704030D7C684580302F153867534775,70204119=2430000C18:11180F00012A0D70795D7B7C39332D2C2E4E4863664C,064F478A2037=1E2A360612:11180F000152548471702C2E2D4E303348492A156144474C63,8A201F38450618=202C380814:11180F000128032A0D7129302C2E2F2D802B09411F1E20,5284543824=2F3B0B1723:11180F0001020370391952845329712B632E7B7C792D2C8020,385D151E=293505111D:11180F0001020339700D29716375662E1F2620,3815568016=16222E3A0A:11180F000102587B7C5283847971302F804B2B497675,09612E1F201E=232F3B0B17:11180F00010E715229702E79692C2D2B15093954444C66,2F565A806132=131F2B3707:11180F71297052838454792A0D33802D153853201F1E212627,012F56476628=3707131F2B:11180F71297000010604032A0D793969302F33802D636675,201F52565A1E18=1D29350511:11180F5C000102030D332C2E195329711563261F202322,52843A=202C380814:11180370392A0D3329712C2F156375795B5D,450C8A00382E1F20010C=3A0A16222E:11185283847975661271393D692D15565A201E262322,292F060D0C02=30000C1824:111852838470795B302F404533802D152B39201E23221D212726,0F2E1F010D2923=2D39091521:111852838453546319297115030D332B2C,060F8A2E38201F38=0D19253101:111800020D041A796933483E5347446563751F1D212026,010F09150C17=2430000C18:1118000717161A2C2E3371292B56433D6375363F,0F010347208A09=020E1A2632:111800012A0D2C705271292E201F,1538617904=30000C1824:11180001032A0D70795B2C2E302F802D4E152B33714161201F26,520958470A=000C182430:11180001020439332C2E302F2B5844477515634C1F2721,0F520D19267A2971702037=232F3B0B17:111800010206037939695483845D2D2E4E446375661F262120,0F52290D7123=31010D1925:111800010206071979697C67474475664C,0F16298A2014=182430000C:11187129705B79000106032A0D397B6F7C802D2C2B61756627261E0C1D21,0F2E15414732=192531010D:111871545283842979397B7C69152B2A0D33485324251F1D1E26,6B00702F800C201E=1F2B370713:5D0007363F232227261E21,037C0F471F202E=0E1A263202:6526232227201F,880E=111D293505:653989,8806=131F2B3707:363F6526232227201E89,8832=1A2632020E:1A454F548384,881D=121E2A3606:1A38712975,0F201A=0E1A263202:1A162623227954,0001710F290C=0F1B273303:1A16170F13152654,3852204F32=0F1B273303:1A5D453A332C2E2F4B25262322271F201E1D21,000F704723=2F3B0B1723:3950177089,522E1F0F201A=1D29350511:39701117302F713819297566,004551152C2E201D1F34=121E2A3606:393589,881A=15212D3909:393589,882C=182430000C:393589,8825=101C283404:393589,881C=2531010D19:394089,71294709636F7C440D=0D19253101:3948007889,8D38=2430000C18:394889,8811=111D293505:394889,882A=0E1A263202:3907,8807=0D19253101:39343589,8831=101C283404:393489,8801=222E3A0A16:390050404C89,0F528329692018=131F2B3707:39006A26201F,0F520D38580629712B09=380814202C:390001022C2E302F1575804B2D261F20,0D0F0319707D5229717A15=17232F3B0B:3989,8D11=0A16222E3A:181179838454637566,0F5229012007=111D293505:18117915384C,52200E=0C18243000:1811795B032C2E302F802D4163754C27261E1D2120,010D0F29521F29=16222E0A3A:1811795B5466,01202F=192531010D:181179000607040D03302F5283844F3A45512B1533664C47,090F702E208A2B=0B17232F3B:18117900012C2E5B1F20,0F710D52291A=122A36061E:181179190E332C2E2D52637566262322271F20,8D02=0F1B273303:181117332C2E1526232227201F1E3E,38030F522922=142038082C:181170792C2F7129,52201F=121E36062A:18117001061579,71292023=121E2A3606:18117000012C2E7129,522024=3505111D29:18110F3900010203700D3329711563752E1F0C201D,38525D1A=101C283404:18110F197983842E230C271F1E7A70525463,2620291503=111D293505:1811002E1F8384,0F2022=1824000C30:181100012C2E2F1F,0F3821=142038082C:181100012C2E2F1F20,0F5229=14202C3808:181100015B3875,2E2034=15212D3909:181100012A0D2C2E2F2B2D304E447129841F,0F09416138200F=0814202C38:181100012A0D52842953411E20,2E1F0F47152F=131F2B3707:18110001032A0D845B7129302F791533536678,0F208A1F1D33=17232F3B0B:18115452840001712970802D2C2E302F2B2A0D78791F,0F204758610E=0F1B273303:18111A16175B3315262322271F1E201D215D838454433E363F754551,00030F290D=0C18243000:18115C0001702A2C2E2F5283847129795B6375802D154C,1F208A2407=15212D3909:88,262052830D=17232F3B0B:88,8D17=102834041C:88,8D0B=15212D0939:88,8D24=121E2A0636:88,8D09=17232F0B3B:88,8D13=111D293505:1979,3F2F2E45207D37=112935051D:1966583F6589,8831=16222E3A0A:4C4089,880C=0C18243000:4C78,297172380D2A2E0F47484112=16222E3A0A:5C0F1811790070528471291F20,2F0380512514=1C28340410:5C0001020652835B0E03804B2D4E2B752024210C,292E565A36=1A2632020E:5C11180001027170520D2984832B15200C,03802E386333=15212D3909:89,6B34=111D293505:89,8D',
      TIME_YI_JI:'0D28=,2C2E2128=,2C2E0110=,2C2E0C1F=,2C2E7A701B1C=,01022308=,01026D003026=,000106037A702D02=,000106037A702802=,000106037A703131=,000106037A70341B=,000106087A701F0E=,000106087A702E15=,000106087A702C2E0E39=,000106087A702C2E0D2B=,881727=,88032D=,88352F=,882B2F=,882125=,882A22=,880C1E=,880220=,88161A=,882018=,883422=,880113=,880B11=,883315=,882915=,881F17=,88150D=,88122E=,88302A=,88262A=,883A28=,880826=,881C2C=,881905=,882303=,880F09=,88050B=,883701=,882D01=,88060C=,882410=,881A12=,882E0E=,88380E=,881010=,883630=,881834=,880E38=,882232=,882C30=,88043A=,881E0A=,880006=,883208=,880A04=,881400=,882808=,883137=,883B35=,882737=,881D39=,88133B=,880933=,88251D=,882F1B=,881B1F=,88111D=,880719=,88391B=,88212D=,7A702C0B15=,7A70551515=,7A70552D00=,7A7D2C2E1334=382C,000106083528=382C,7A70000106080504=382C7A6C55700F197120,00010608223A=380006082C,01026D0D2C=380006082C,01027A70551D30=380006082C0F71295283,01027A703636=380006082C0F71295283,0102416D1226=380006082C7A706C550F297120,0102251C=380006082C7A6C55700F197120,01026D2300=3800010608,2C2E0324=3800010608,7A702C2E082E=3800010608,7A70552C2E3B34=38000106082C,2F8026330C=38000106082C,2F80267A701622=38000106082C7A70556C0F197120,1904=38000106082C7A6C55700F197120,1514=38000106087A70556C0F197120,2C2E3138=38000106087A70556C0F197120,2C2E0B10=38000106087A6C55700F197120,2C2E2B28=387A6C55700F197120,000106082C2E2E16=38082C,000106037A700E3A=38082C,000106037A703708=38082C6C550F197120,000106037A701B20=38082C6C550F197120,000106037A70111C=38082C6C550F197120,000106037A703A2D=2C38,000106082733=2C38,000106081015=2C38020F71295283,000106083817=2C2920,7A700F03=2C2920,616D1839=2C292070556C100F,00010608161B=2C2920020F7100010608,302B=2C2920556C0F1971,7A701E07=2C2920010F,1B1B=2C2920010670100F00,352B=2C292000010206100F70,082B=2C292000010206100F707A,0C21=2C292000010870556C100F7A,0617=2C29206C0F1971,7A70552807=2C29207A70556C0F197100010206,122F=2C29207A706C55100F1971,1017=2C29207A706C55100F1971,2731=2C20,616D0436=2C2070550F,7A7D01022E12=2C200F71295283,01021831=2C20556C0F1971,7A702912=2C20100F52,01026D1D33=2C807138152952,000106080E31=2C80713815295270556C100F,000106083201=2C80713815295270556C100F7A,000106080327=2C80713815295202100F,000106037A702B2B=2C80713815295202100F,000106037A702801=2C80713815295202100F,000106083639=2C80713815295202100F7A7055,00010608341D=2C807138152952556C100F,000106037A701B23=2C807138152952010F6C55,7A70302D=2C8071381529520102100F7A7055,2231=2C8071381529520102100F7A6C55,1F13=2C80713815295200010206100F20,7A70313B=2C8071381529526C550F,000106037A701A15=2C8071381529527A70550F,000106080219=2C8071381529527A70556C0F19,000106082E0D=2C80713815295208556C100F,000106037A70161F=2C80711529525670556C100F,000106083813=2C80711529525670556C100F,000106082D05=2C807115295256020F7A706C55,2237=2C80711529525602100F,000106081F0D=2C80711529525602100F55,000106037A702627=2C8071152952560102100F7A706C,2C33=2C8071152952560102100F7A706C,0939=2C80711529525601100F7A7055,416D021F=2C80711529525600010206100F70,0E37=2C80711529525600010870556C10,2129=2C8071152952566C550F,7A702519=2C8071152952566C550F19,7A702417=2C8071152952566C55100F19,000106037A70043B=2C8071152952566C55100F19,000106037A700C1B=2C8071152952566C55100F19,7A703B31=2C8071152952566C100F19,7A705500010603172D=2C8071152952567A70550F,416D3A2F=2C8071152952567A70556C100F,1901=2C8071152952567A706C55100F19,1119=2C8071152952567A6C55700F19,1C2B=2C80711529525608556C100F,000106037A701403=2C80711529525608556C100F,000106037A70071D=2C80711529525608100F55,000106037A701908=292C20,7A7D01026D2E0F=292C200102100F7A7055,032C=292C20000608,0102071C=292C206C550F1971,000106037A700E33=292C207A70556C000108,0503=2920550F,7A702C2E0721=2920556C100F,7A702C1225=2920000108556C100F,7A702C2E1F11=2900010870556C100F7A,032C201A11=297A70556C100F,032C200E35=297A70556C100F,032C20000A=70556C0F197120,7A7D3A29=70556C100F2C20,000106081C25=70556C100F2C20,000106082805=70556C100F2C20,000106082F20=70556C100F2C20,00010608150C=70556C100F29522002,7A7D000106033314=70556C100F,00010608032C20122A=70556C08,7A7D000106032415=70100F2C715220,000106081A0D=4B0F2C20,000106037A701902=4B0F2C20,000106080E3B=4B0F20,7A702C000106032E17=0F2C09382920,7A7000010603363B=0F2C093829206C55,000106037A70082C=0F29528320,7A2C71707D01026D0718=0F712952832C20,7A7D01021C26=0F712952832C20,7A7D01026D3918=0F712952832C2038000608,01027A70552126=0F712952832C2010,01021330=0F712952832C207A7055,01021118=0F712952832C207A7055,01023524=0F715220,7A70552C2E3419=20556C0F1971,7A702C2E1D31=2000010206100F,7A702C1E05=0270290F2C207A,00010608212C=0270550F,00010608032C200C23=0270550F,00010608032C203706=0270550F20,000106082C2E2520=0270550F20,7A7D000106032E13=0270550F202C807115295256,000106081620=020F29528320,000106087A2C71707D0112=020F2952832055,7A2C71707D000106030F08=020F20,7A7055000106032A23=020F712952832C20,2521=020F712952832C20,000106082F21=020F712952832C20,000106080003=020F712952832C20,7A700432=020F712952832C2038000106086C,7A701E03=020F712952832C2070556C10,000106081623=020F712952832C2001,2236=020F712952832C2001,000B=020F712952832C2001,7A70552C36=020F712952832C20013800,416D341E=020F712952832C20017055,7A7D0E32=020F712952832C200110,7A7D0329=020F712952832C2001107A706C55,262D=020F712952832C20017A7055,1229=020F712952832C2000010608,122D=020F712952832C2000010608,1011=020F712952832C2000010608,0A0B=020F712952832C2000010608,1F0F=020F712952832C2000010870556C,1A0E=020F712952832C206C55,7A703312=020F712952832C2010,000106037A70172A=020F712952832C2010,7A7055000106033B3B=020F712952832C2010,416D000106037A700B12=020F712952832C20106C55,000106037A700615=020F712952832C207A7055,3203=020F712952832C207A7055,201B=020F712952832C207A706C5510,2023=020F712952832C207A6C7055,2A1B=020F7129528320,000106087A702C2629=020F7129528320,7A702C2E3709=020F7129528320,7A702C000106083A24=020F7129528320,7A70552C2E341A=020F712952832038000106087A70,2C2E1C2D=020F712952832001,7A702C2E0611=020F712952832001,7A702C2E021A=020F712952832001,7A7D2C2E3815=020F71295283200100,7A702C2E3024=020F71295283200110,616D2C2E093B=020F71295283206C55,7A702C2E000106030505=020F71295283206C55,7A702C030C1A=020F71295283207A706C55,000106082C2E3705=020F712952837A706C55,032C201F0C=02550F20,000106037A700508=02550F20,000106037A703029=02550F20,000106087A702C2E3027=02550F202C807115295256,000106037A703526=02100F2C29528320,000106037A70150E=02100F2C29528320,00010608380F=02100F2C29528320,000106083527=02100F2C29528320,7A70000106031C27=02100F2C2955528320,000106081227=02100F2C29555283207A706C,00010608060F=02100F2C29555283207A706C,000106081D34=02100F7020,7A7D000106030F02=02100F7055528315,2F8026000106083920=02100F7055528315,2F802600010608212A=02100F7055528315,000106082A20=02100F7055528315,000106083A26=02100F7055528315,000106080439=02100F7055528315,000106080008=02100F7055528315,000106081B21=02100F7055528315,00010608071B=02100F7055528315,000106080D24=02100F7055528315,000106082C2E2C32=02100F7055528315,000106082C2E2B2C=02100F7055528315,00010608032C201402=02100F7055528315,00010608032C20391C=02100F7055528315,7A7D000106031F10=02100F705552831538,2F8026000106082D06=02100F70555283157A,2F802600010608290D=02100F20,7A702C000106032416=02100F20,616D000106037A702C34=02100F20292C,7A70000106031C2A=02100F528315,7A7055000106032234=02100F528315,7A7055000106032A21=02100F55528315,000106037A703313=02100F55528315,000106037A700509=02100F55528315,000106037A702D03=02100F55528315,000106037A700613=02100F55528315,000106037A702235=02100F55528315,000106037A70391D=02100F55528315,000106037A70100F=02100F55528315,000106087A702C111B=02100F55528315,000106087A702C2E2916=02100F55528315,7A2C71707D000106030430=02100F55528315,7A2C71707D000106033B32=02100F55528315,7A2C71707D000106081903=02100F55528315,7A702C2E000106033A27=02100F55528315,7A702C000106030931=02100F55528315,7A702C000106030C1C=02100F55528315,7A70000106032735=02100F555283152C8071,000106037A700B13=02100F555283152C807138,000106037A701517=02100F555283152C807138,000106037A702917=02100F555283156C,000106037A703136=550F522010,7A2C71707D01022A1E=550F715220,7A702C2E1333=550F715220,7A702C2E000106081405=556C,000106087A702C2E0433=556C,7A70000106083B38=556C0F197120,7A702C2E1E01=556C0F19712001,7A702C2E190B=556C000108,7A70230B=556C000108,7A702C2E1A0F=556C0001082C807115295256,7A701830=556C0008,7A2C71707D01023814=556C100F295220,7A2C71707D03082F=556C100F295220,7A702C0C1D=556C100F295220,7A702C2E00010603021D=556C100F295220,7A70000106031121=556C100F2952202C,7A701835=556C100F2952202C80713815,000106037A703B30=556C100F29522002,000106037A70290C=556C100F29522002,7A70000106030930=556C100F2952200238,000106037A702B27=556C100F2952200102,7A702C2E3812=556C08,000106037A701012=556C08,000106037A701621=556C08,7A702C2E000106033209=556C08,7A702C2E000106032021=556C082C807138152952,000106037A700009=556C082C807138152952,000106037A702A1D=807138152952000170100F,032C200A05=807138152952000170100F,032C20273B=8071381529527A706C550F,032C203423=80711529525600010870556C100F,032C201511=80711529525600010870556C100F,032C20183B=80711529525600010870556C100F,032C203311=010F2C80093829206C55,7A702B29=010F2C80093829206C55,7A70616D3A25=010F2C09382920,7A70550825=010F2C093829207A6C5570,201E=010F09382920,7A702C2E352E=010670100F2C71522000,1C28=010670100F7152207A6C55,2C2E2E11=0106100F7152,7A70032C203205=0106100F71526C,7A70032C202A19=0102290F20,7A702C2E2A1F=010270290F2C207A6C55,2413=010270290F2C207A6C55,0437=010270290F2C207A6C55,0935=010270550F,032C201B18=010270550F20,2B24=010270550F20,2F80261906=010270550F20,2C2E2732=010270550F20,2C2E071A=010270550F20,2C2E3700=010270550F20,7A7D1724=010270550F203800,2F80263921=010270550F202C29,416D290F=010270550F202C807138152952,1619=010270550F202C8071381529527A,3207=010270550F202C80711529525600,0829=010270550F2000,060D=010270550F2000,0001=010270550F2000,2736=010270550F207A,1B1E=010270550F207A,2C2E140B=010270550F207A6C,0114=010270550F7A6C,032C202C3B=010270550F7A6C,032C20201F=0102550F20,7A702C1A13=0102550F20,7A702C3637=0102550F20,7A702C280B=0102550F20,7A702C223B=0102550F20,7A702C032D04=0102100F2C29528320,7A701409=0102100F2C29528320,7A70552307=0102100F2C2952832000,0005=0102100F295283,032C207A700A00=0102100F2955528320,7A2C71707D082D=0102100F2955528320,7A702C2E2809=0102100F295552832000,7A702C2E2B2D=0102100F7055528315,021E=0102100F7055528315,0C20=0102100F7055528315,2F80263420=0102100F7055528315,2F80261510=0102100F7055528315,2F80262E10=0102100F7055528315,2F80262806=0102100F7055528315,2F80263134=0102100F7055528315,2F80261D38=0102100F7055528315,2F8026251A=0102100F7055528315,2F80263A2A=0102100F7055528315,2F80267A7D1120=0102100F7055528315,2F80267A7D0824=0102100F7055528315,2C2E1E00=0102100F7055528315,2C2E7A2F1D=0102100F7055528315,032C200A06=0102100F7055528315,7A7D2C2E1C2E=0102100F70555283153800,2F80261832=0102100F70555283153800,2C2E280A=0102100F70555283153800,2C2E320A=0102100F705552831538007A,2738=0102100F705552831538007A6C,2F80260720=0102100F705552831538007A6C,2F8026032B=0102100F70555283152C292000,1907=0102100F70555283152C292000,3703=0102100F70555283152C292000,2739=0102100F70555283152C29207A,251B=0102100F70555283152C29207A,2B25=0102100F70555283152C29207A6C,1331=0102100F70555283152C207A,0D29=0102100F70555283152C80717A,1B1D=0102100F70555283158071,032C200D2D=0102100F705552831500,1725=0102100F705552831500,352D=0102100F705552831500,0C19=0102100F705552831500,150F=0102100F705552831500,3025=0102100F705552831500,0F07=0102100F705552831500,1E09=0102100F705552831500,251F=0102100F705552831500,010C=0102100F705552831500,2F80261A10=0102100F705552831500,2F80261016=0102100F705552831500,2F80260934=0102100F705552831500,2F80262910=0102100F705552831500,2F80267A7D1A14=0102100F705552831500,2C2E2304=0102100F705552831500,7A7D3421=0102100F7055528315002C2920,212F=0102100F7055528315002C807138,111F=0102100F7055528315002C807138,3135=0102100F7055528315008071,032C200828=0102100F7055528315007A6C,2022=0102100F70555283156C,7A7D140A=0102100F70555283156C,7A7D2C2E2127=0102100F70555283157A,1618=0102100F70555283157A,0B0F=0102100F70555283157A,1836=0102100F70555283157A,172E=0102100F70555283157A,2F8026352A=0102100F70555283157A,2F80262B2E=0102100F70555283157A,2F8026082A=0102100F70555283157A,2F80262306=0102100F70555283157A,2F80263702=0102100F70555283157A,2F80262C38=0102100F70555283157A,2F80261E06=0102100F70555283157A,2F80261B1A=0102100F70555283157A,2F8026032A=0102100F70555283157A,2C2E1F14=0102100F70555283157A,2C2E3810=0102100F70555283157A,2C2E262C=0102100F70555283157A29,032C20201A=0102100F70555283157A00,2F80260A02=0102100F70555283157A00,2F80261838=0102100F70555283157A6C,2F80260E34=0102100F70555283157A6C,2F80260438=0102100F70555283157A6C,2C2E2F1A=0102100F70555283157A6C,2C2E2305=0102100F528315,7A70553525=0102100F5283152C8071,7A70550723=0102100F528315807138,7A7055032C200D2A=0102100F55528315,2F80267A2C71707D3316=0102100F55528315,2F80267A2C71707D1224=0102100F55528315,2F80267A2C71707D212E=0102100F55528315,2F80267A700616=0102100F55528315,2F80267A70380C=0102100F55528315,2F80267A700434=0102100F55528315,2F80267A702A18=0102100F55528315,7A2C71707D2628=0102100F55528315,7A2C71707D100C=0102100F55528315,7A2C71707D2F80261729=0102100F55528315,7A701F15=0102100F55528315,7A70240E=0102100F55528315,7A703632=0102100F55528315,7A701339=0102100F55528315,7A700115=0102100F55528315,7A702C2C37=0102100F55528315,7A702C320B=0102100F55528315,7A702C3206=0102100F55528315,7A702C2E2238=0102100F55528315,616D2F80267A2C71707D3816=0102100F555283153800,2F80267A701406=0102100F555283153800,2F80267A700111=0102100F555283152C8071,7A700501=0102100F555283152C8071,7A70370B=0102100F555283152C807138,7A703B37=0102100F555283152C80713800,7A701C2F=0102100F555283152920,7A702C240F=0102100F555283152920,7A702C0A03=0102100F555283152920,7A702C0221=0102100F55528315292000,7A702C2E3317=0102100F55528315292000,7A702C2E3634=0102100F5552831500,2F80267A2C71707D3028=0102100F5552831500,7A2C71707D111A=0102100F5552831500,7A2C71707D071E=0102100F5552831500,7A2C71707D2913=0102100F5552831500,7A702F19=0102100F5552831500,7A702301=0102100F5552831500,7A702C3919=0102100F5552831500,7A702C3B33=0102100F5552831500,7A702C2E0223=0102100F5552831500,7A702C03032F=0102100F55528315006C,7A702C2E262E=0102100F555283156C,2F80267A70032E=0102100F555283156C,7A2C71707D0F0B=0102100F555283156C,7A701D3B=0102100F555283156C,7A702C2E030116=01100F1571292C20,2F80267A703200=01100F1571292C20,7A7055370A=01100F1571292C2000,7A701B22=01100F1571292C2000,7A701E04=01100F1571292C2000,416D1336=01100F1571292C20007A70556C,391A=01100F1571292C20007A6C7055,1C24=01100F1571292C207A7055,2F80260D2E=01100F15712920,7A702C2E2D0A=01100F15712920,7A702C2E2800=01100F15712920027A7055,2C2E251E=01100F157129207A70556C,2C2E1228=01100F157129207A70556C,416D2C2E050A=01100F5220,7A70550000=01100F5220,616D2624=01100F5220,616D2F80267A702804=01100F5220006C,7A70550F06=01100F52207A70556C,2C2E2F1E=01100F52207A70556C,2C2E1014=01100F527A70556C,032C20161E=01100F712920,7A702C2E0A0A=01100F71522C2920,616D161C=0070100F292C20,01020F04=0006100F7020,7A7D01026D183A=0006100F7020,616D0102201C=0006100F20,7A2C71707D01026D1D37=000170100F292C20,2F18=000170100F292C802038,161D=00014B0F,032C201338=00014B0F2C2002,2F80261728=00014B0F20,2C2E0F0A=00014B0F20,7A2C71707D1833=00014B0F20,7A702C1407=00014B0F20,7A702C1401=0001060838,2C2E1123=0001060838,416D032C202019=000106082C38,2C31=000106082C38,391F=000106082C38,2523=000106082C38,7A70416D1C29=000106082C38020F71295283,3811=000106082C38020F71295283,7A700937=000106082C386C550F197120,7A700117=00010252100F29202C7A706C55,1337=00010206700F202C807138152952,3A2E=00010206100F7020,616D0610=00010206100F20,7A2C71707D0328=00010206100F20,7A700F01=00010206100F20,7A702C3310=00010206100F20,7A702C2E3139=0001100F298020,7A702C2625=00010870556C100F2C20,1909=00010870556C100F2C20,391E=00010870556C100F2C20,2124=00010870556C100F2C20,2F80267A7D0F00=00010870556C100F2C2038,2D09=00010870556C100F2C2002,0500=00010870556C100F2C207A,2C39=00010870556C100F2C207A,2518=00010870556C100F2C207A,0B0C=00010870556C100F2C207A,2F80262911=00010870556C100F7A,032C200007=000108556C100F2C2029,7A700A07=000108556C100F2C2029,7A701332=000108556C100F20,2C2E7A70100D=000108556C100F20,7A702C2E2239=000108556C100F20,7A702C2E0A01=000108556C100F20,7A702C2E380D=0001086C100F2C20,7A70551D36=0001086C100F2C20,7A70552F1F=000108100F70552920,010D=000108100F70552920,616D0507=000108100F705529202C80713815,0B0D=000108100F705529202C8071157A,3133=000108100F7055292002,2309=000108100F7055292002,416D0002=000108100F705529207A,2F80263202=000108100F705529207A,2F80263638=000108100F705529207A,2C2E2A1A=000108100F705529207A38,2F80262414=000108100F705529207A6C,2C2E2E14=000108100F552920,7A2C71707D1404=000108100F552920,7A2C71707D0B17=000108100F552920,7A70330D=000108100F552920,7A702C172F=000108100F552920,7A702C2E3707=000108100F5529206C,616D7A702C2E302E=6C55700F197120,2C2E7A7D0C22=6C55700F197120,7A7D01026D1E02=6C550F297120,000106037A703923=6C550F297120,7A702C2E03230A=6C550F1920,7A2C71707D240C=6C550F19200210,7A2C71707D000106031A16=6C550F197120,000106037A701513=6C550F197120,7A703A2B=6C550F197120,7A701837=6C550F197120,7A702F23=6C550F197120,7A702F22=6C550F197120,7A702D07=6C550F197120,7A702C2E3922=6C550F197120,7A700102093A=6C550F197120,7A70000106031B19=6C550F197120,616D7A70071F=6C550F197120,616D7A702C2E212B=6C550F197120,616D7A702C2E000106032734=6C550F197120292C,000106037A700325=6C550F1971200001020610,7A702C122B=6C550F19712008,000106037A702411=6C100F2952,7A7055032C20010E=100F2C29528320,01023704=100F2C29528320,0102363A=100F292C206C55,000106037A702B26=100F2920,7A2C71707D01026D302C=100F7055528315,01021E08=100F7055528315,01022730=100F7055528315,01021512=100F7055528315,010200352C=100F7055528315,7A7D01026D2F1C=100F7055528315,7A7D01026D0222=100F70555283153800,01026D2412=100F70555283157A,01022230=100F70555283157A,0102060E=100F70555283157A6C,01022C3A=100F70555283157A6C,01026D1F12=100F1571292C20,01026D3B36=100F1571292C20,01026D1516=100F1571292C20,000106037A702302=100F1571292C20,000106037A701D32=100F1571292C20,000106082F8026330E=100F1571292C20,000106086D2A1C=100F1571292C20,7A7001026D313A=100F1571292C20,7A7000010603341C=100F1571292C20,416D7A70000106032B2A=100F1571292C2002,000106037A700326=100F1571292C20556C,000106037A70273A=100F1571292C2000,01026D0722=100F1571292C2000,01026D2E0C=100F1571292C206C55,000106037A701408=100F1571292C207A706C55,01022020=100F1571292C207A706C55,000106081726=100F1571292C207A6C7055,0102290E=100F1571292C207A6C7055,000106080932=100F1571292C207A6C7055,000106080D26=100F52,00010608032C20100E=100F5283153800,01027A70550B16=100F5220,2F8026000106081122=100F5220,6D010200133A=100F5220,01026D1F16=100F5220,000106037A703132=100F5220,000106083B3A=100F5220,000106082522=100F5220,00010608190A=100F5220,000106082C2E021C=100F5220,7A70000106030936=100F52202C,01026D3A2C=100F52206C55,01027A701A0C=100F52206C55,000106037A700E30=100F52206C55,000106037A700A08=100F52207A706C55,000106083204=100F52207A6C5570,01026D0B0E=100F55528315,01027A2C71707D0004=100F55528315,7A2C71707D01026D1D3A=100F55528315,7A2C71707D01026D3418=100F5552831500,7A2C71707D0102201D=100F712920,7A702C2E00010608030E36=100F71522C2920,01023635=100F715229,00010608032C20021B=7A70550F2C715220,1900=7A70550F715220,2C2E0A09=7A70556C,00010608172C=7A70556C,00010608032C200B14=7A70556C,00010608032C202914=7A70556C0F197120,2C2E0938=7A70556C0F197120,000106082C2E111E=7A70556C000108,0502=7A70556C000108,2F80260D2F=7A70556C0001082C807138152952,2D0B=7A70556C0001082C807138152952,3633=7A70556C0001082C807115295256,0C18=7A70556C0008,01020218=7A70556C0008,0102302F=7A70556C100F295220,000106082C35=7A70556C100F295220,000106081E0B=7A70556C100F2952202C807115,3130=7A70556C100F29522002,000106080506=7A70556C100F29522001,2C2E330F=7A70556C100F29522001022C8071,010F=7A70556C100F295220010200,0435=7A70556C100F295280713815,032C200614=7A70556C100F295201,032C20122C=7A70556C100F29520102,032C203B39=7A706C550F297120,0F05=7A706C550F297102,032C200D25=7A706C550F19712001,616D2233=7A706C550F19712000010608,2626=7A6C70550F197120,01021A17=7A6C70550F197120,00010608262F=7A6C70550F1971202C29,000106083529=7A6C70550F19712002,616D000106082D08=7A6C70550F197120103800,0102341F=7A6C55700F197120,2C2E172B=082C38,7A7055000106030D27=082C38,7A70000106030827=08556C100F2C20,000106037A702803=08556C100F2C20,000106037A701013=08556C100F2C20,7A7000010603262B=08556C100F2C20,7A7000010603240D=08556C100F2C20,7A70000106033631=08556C100F2C20,7A70000106030431=08556C100F20,7A702C2E000106031D35=08100F552920,000106037A701335=08100F552920,000106037A700612=08100F55292038,000106037A70',
      SHEN_SHA:[
        '{s.none}',
        '{sn.tianEn}',
        '{sn.mingFei}',
        '{sn.muCang}',
        '{sn.buJiang}',
        '{sn.siXiang}',
        '{sn.mingFeiDui}',
        '{sn.wuHe}',
        '{sn.sanHe}',
        '{sn.chuShen}',
        '{sn.yueDe}',
        '{sn.yueKong}',
        '{sn.yueDeHe}',
        '{sn.yueEn}',
        '{sn.shiYin}',
        '{sn.wuFu}',
        '{sn.shengQi}',
        '{sn.jinKui}',
        '{sn.xiangRi}',
        '{sn.yinDe}',
        '{sn.liuHe}',
        '{sn.yiHou}',
        '{sn.qingLong}',
        '{sn.xuShi}',
        '{sn.mingTang}',
        '{sn.wangRi}',
        '{sn.yaoAn}',
        '{sn.guanRi}',
        '{sn.jiQi}',
        '{sn.fuDe}',
        '{sn.liuYi}',
        '{sn.jinTang}',
        '{sn.baoGuang}',
        '{sn.minRi}',
        '{sn.linRi}',
        '{sn.tianMa}',
        '{sn.jingAn}',
        '{sn.puHu}',
        '{sn.yiMa}',
        '{sn.tianHou}',
        '{sn.yangDe}',
        '{sn.tianXi}',
        '{sn.tianYi}',
        '{sn.siMing}',
        '{sn.shengXin}',
        '{sn.yuYu}',
        '{sn.shouRi}',
        '{sn.shiDe}',
        '{sn.jieShen}',
        '{sn.shiYang}',
        '{sn.tianCang}',
        '{sn.tianWu}',
        '{sn.yuTang}',
        '{sn.fuSheng}',
        '{sn.tianDe}',
        '{sn.tianDeHe}',
        '{sn.tianYuan}',
        '{sn.tianShe}',
        '{sn.tianFu}',
        '{sn.yinShen}',
        '{sn.jieChu}',
        '{sn.wuXu}',
        '{sn.wuLi}',
        '{sn.chongRi}',
        '{sn.fuRi}',
        '{sn.xueZhi}',
        '{sn.tianZei}',
        '{sn.tuFu}',
        '{sn.youHuo}',
        '{sn.baiHu}',
        '{sn.xiaoHao}',
        '{sn.zhiSi}',
        '{sn.heKui}',
        '{sn.jieSha}',
        '{sn.yueSha}',
        '{sn.yueJian}',
        '{sn.wangWang}',
        '{sn.daShi}',
        '{sn.daBai}',
        '{sn.xianChi}',
        '{sn.yanDui}',
        '{sn.zhaoYao}',
        '{sn.jiuKan}',
        '{sn.jiuJiao}',
        '{sn.tianGang}',
        '{sn.siShen}',
        '{sn.yueHai}',
        '{sn.siQi}',
        '{sn.yuePo}',
        '{sn.daHao}',
        '{sn.tianLao}',
        '{sn.yuanWu}',
        '{sn.yueYan}',
        '{sn.yueXu}',
        '{sn.guiJi}',
        '{sn.xiaoShi}',
        '{sn.tianXing}',
        '{sn.zhuQue}',
        '{sn.jiuKong}',
        '{sn.tianLi}',
        '{sn.diHuo}',
        '{sn.fourHit}',
        '{sn.daSha}',
        '{sn.gouChen}',
        '{sn.baZhuan}',
        '{sn.zaiSha}',
        '{sn.tianHuo}',
        '{sn.xueJi}',
        '{sn.tuHu}',
        '{sn.yueXing}',
        '{sn.chuShuiLong}',
        '{sn.diNang}',
        '{sn.baFeng}',
        '{sn.siFei}',
        '{sn.siJi}',
        '{sn.siQiong}',
        '{sn.wuMu}',
        '{sn.yinCuo}',
        '{sn.siHao}',
        '{sn.yangCuo}',
        '{sn.guChen}',
        '{sn.xiaoHui}',
        '{sn.daHui}',
        '{sn.baLong}',
        '{sn.qiNiao}',
        '{sn.jiuHu}',
        '{sn.liuShe}',
        '{sn.tianGou}',
        '{sn.xingHen}',
        '{sn.liaoLi}',
        '{sn.suiBo}',
        '{sn.zhuZhen}',
        '{sn.sanSang}',
        '{sn.sanYin}',
        '{sn.yinDaoChongYang}',
        '{sn.yinWei}',
        '{sn.yinYangJiaoPo}',
        '{sn.yinYangJuCuo}',
        '{sn.yinYangJiChong}',
        '{sn.guiKu}',
        '{sn.danYin}',
        '{sn.jueYin}',
        '{sn.chunYang}',
        '{sn.yangCuoYinChong}',
        '{sn.qiFu}',
        '{sn.chengRi}',
        '{sn.guYang}',
        '{sn.jueYang}',
        '{sn.chunYin}',
        '{sn.daTui}',
        '{sn.siLi}',
        '{sn.yangPoYinChong}'
      ],
      DAY_SHEN_SHA: [
        ';000002300F14156869717A3F;01001617495C40413C425D6A;0209000C041831031906054A5E6B4B5F;033500041A1B032C06054C4D4E60;04002D321C1D1E104F50615152;05111F53546C55433C3E;062E200721220D01566E44;070B2333242F45;08360A2526242F080157583D59;091234080162463C3D5A;0A270728292A5B6364653F79;0B0237130E2B4748727A3E66;0C09020C04300F0314150568696D;0D3504031617495C40413C6F425D6A;0E38183119064A5E6B4B5F;0F001A1B032C064C4D4E60;10002D321C1D1E104F50615152;110B00111F53546C55433C3E;12360A002E200721220D015644;13002333456D;142526242F080157583F3D59;15001234080162463C3D5A;16090004270728292A5B636465;17350204130E032B47483E66;1802300F14156869;19031617495C40413C425D6A;1A1831031906054A5E6B4B5F;1B0B1A1B032C06054C4D4E;1C360A2D321C1D1E104F50615152;1D111F53546C55433C3E;1E2E200721220D01563F44;1F23334573;20090C042526242F080157583D;2135041234080162463C3D5A;22270728292A5B636465;2302130E032B47483E66;2402300F0314150568696E;250B031617495C40413C425D6A;26360A18311906054A5E6B4B5F;271A1B2C06054C4D4E60;282D321C1D1E104F506151523F;29111F53546C55433C3E;2A090C042E200721220D015644;2B350423334567;2C2526242F0857583D59;2D001234080162463C3D5A;2E00270728292A5B63646574;2F0B0002130E032B47483E66;30360A0002300F141505686975;31001617495C40413C425D6A676D;3218311906054A5E6B4B3F675F76;331A1B2C06054C4D4E60;34090C042D321C1D1E104F50615152;353504111F53546C55433C6F3E;362E200721220D5644;3723334567;382526242F08015758703D6759;390B123408016246703C3D5A84;3A360A270728292A5B636465;3B02130E2B47483E66;',
        ';00090002272A536C4C4D4E41717A;0100300F3103233C6151523F66;020004180E032406150543405D;03000C041A1D340617054A5E6B4F50;04002D1B555F;050B112526321C2B3C42654B3E60;060A2E2014100547546246;0712070D161F566A;0822192F0148453D44;092C083301575868695B633C3D;0A0937131E495C6459;0B020721282903727A3F3E5A;0C020427032A05536C4C4D4E416D;0D0C04300F03233C6F61515266;0E38180E24061543405D;0F0B001A1D3406174A5E6B4F5078;100A002D1B555F;1100112526321C2B3C42654B3E60;12002E2014100147546246;130012070D161F566A6D;140922192F080148453D44;152C083301575868695B633C3F3D44;160413031E495C6459;17020C0407212829033E5A;1802272A536C4C4D4E41;190B300F3103233C61515266;1A0A180E032406150543405D;1B1A1D340617014A5E6B4F50;1C2D1B555F;1D112526321C2B3C42654B3E60;1E092E2014100147546246;1F12070D161F56736E6A3F;200422192F080148453D44;210C042C083301575868695B633C3D;22131E495C6459;230B0207212829033E5A;240A0227032A05536C4C4D4E41;25300F31233C61515266;26180E2406150543405D;271A1D340617054A5E6B4F50;28092D1B555F;29112526321C2B3C42654B3F3E60;2A042E2014100147546246;2B0C0412070D161F566A67;2C22192F0848453D44;2D0B002C083301575868695B633C3D85;2E0A0013031E495C6459;2F0002072128293E5A;300002272A05536C4C4D4E4175;3100300F31233C6151526E676D66;3209180E2406150543405D;331A1D340617054A5E6B4F503F76;34042D1B555F;350C04112526321C2B3C6F42654B3E60;362E20141047546246;370B12070D161F566A67;380A22192F08014845703D6744;392C083301575868695B63703C3D74;3A131E495C6459;3B02072128293E5A;',
        ';00000207282931032B717A6E5D59;01000314473C5A;020A000427182526300F1D16062A054F506A;03360B00041A1906055562464066;04002D2C154A5E6B6C733F788B;0512111B0E1E17483C3E;060C2E20321C016869655F;0753544960;08350907210D230810015B63564B3D77;091324081F014C4D4E453C423D;0A2203342F57586461515244;0B02032C4341727A3E;0C0A020407282931032B055D6D59;0D360B040314473C6F5A;0E3827182526300F1D16062A4F506A3F;0F001A19065562464066;10000C2D2C154A5E6B6C86;110012111B0E1E17483C3E;123509002E20321C0168696E655F;13005354495C6D60;1407210D230810015B63564B3D7F;1537130324081F014C4D4E453C423D;160A042203342F57586461515244;17360B0204033343413E;1802072829312B5D3F59;190314473C5A;1A0C27182526300F1D16062A054F506A;1B1A1906055562464066;1C35092D2C154A5E6B6C;1D12111B0E1E17483C3E;1E2E20321C016869655F;1F5354495C60;200A0407210D230810015B63564B3D80;21360B04130324081F014C4D4E453C423D;2222342F5758646151523F44;2302033343413E;24020C072829312B055D59;2514473C5A;26120927182526300F1D16062A054F506A;271A1906055562464066;282D2C154A5E6B6C76;2912111B0E1E17483C3E;2A0A042E20321C016869655F;2B360B045354495C6760;2C07210D2308105B63564B3F3D77;2D00130324081F014C4D4E453C423D;2E000C22342F57586461515244;2F00023343413E;3035090002072829312B05755D59;310014473C676D5A;3227182526300F1D16062A054F506A67;331A1906055562464066;340A042D2C154A5E6B6C;35360B0412111B0E1E17483C6F3E;362E20321C6869653F5F;375354495C6760;380C07210D230810015B6356704B3D677774;391324081F014C4D4E45703C423D;3A350922342F57586461515244;3B023343413E;',
        ';000A00220362463C44;010B00072128291D334F50645D;02360002230605534855423F59;03000212300F24060568695A;0400042E27342A495C403C8C;050C04184A5E6B3E66788D76;06091A1B2B15014C4D4E;07352D321C14175B636151526577;0811130E16080147546C433C6A3D5F;0920070D190801563D60;0A0A032C2F104541;0B0B252631031E1F57584B3E;0C362203056246717B3C3F6D44;0D072128291D334F50645D;0E020423065348554259;0F00020C0412300F240668696E5A;1009002E12342A495C403C;113500184A5E6B3E66;12001A1B2B15014C4D4E;13002D321C14175B63615152656D77;140A11130E0316080147546C433C6F6A3D5F;150B20070D03190801563D60;1636032C2F104541733F;17252631031E1F5758727B4B3E;1804220362463C44;190C04072128291D334F50645D;1A09022306055348554259;1B3502120D0F24060568695A;1C2E27342A495C403C;1D184A5E6B3E66;1E0A381A1B2B15014C4D4E;1F0B2D321C14175B63615152657F;20363711130E0316080147546C433C6A3F3D5F;2120070D03190801563D60;2204032C2F104541;230C042526311E1F57584B3E;2409220562463C44;2535072128291D334F50645D;26022306055348554259;270212300F24060568695A;280A2E27342A495C403C6F;290B184A5E6B3E66;2A361A1B2B15014C4D4E3F81;2B2D321C14175B6361515265678074;2C0411130E03160847546C433C6A3D5F;2D000C0420070D190801566E3D60;2E09002C2F104541;2F35002526311E1F57584B3E;300022056246703C44;3100072128291D334F50645D676D;320A02230605534855426759;330B02120D0F2406056869755A;34362E27342A495C403C3F;35184A5E6B3E6676;36041A1B2B154C4D4E81;370C042D321C14175B6361515265677774;380911130E16080147546C433C6A3D675F;393520070D190801563D60;3A2C2F104541;3B2526311E1F5758704B3E87;',
        ';00001D2F10575868694F503C;0100122B1F495C5564;0209000207222829140605655D44;03000216063305474C4D4E51526A4B3F;04000C042E300F193C6159;0504182C43403E5A;06271A1E2A014A5E6B6C5B6342;070B2D1B1366;080A112526321C0815013C3D;0920032308170153546246413D;0A07210D310324565F;0B0E033448453E60;0C091D2F1005575868694F50717B3C6D;0D122B1F495C553F;0E020C04072228291406655D44;0F000204160633474C4D4E51526A4B;10002E300F193C6159;110B00182C43403E5A;120A00271A1E2A014A5E6B6C5B6342;13002D1B13036D66;14112526321C030815013C6F3D;1520032308170153546246413D;160907210D31032456735F;170E344845727B3F3E60;180C041D2F10575868694F503C;1904122B1F495C5564;1A0207222829140605655D44;1B0B0216063305474C4D4E51526A4B;1C0A2E300F193C6159;1D182C43403E5A;1E38271A1E2A014A5E6B6C5B6342;1F2D1B130366;2009112526321C030815013C3D;21202308170153546246413F3D;220C0407210D3103565F;23040E3448453E60;241D2F1005575868694F503C;250B122B1F495C5564;260A0207222829140605655D44;270216063305474C4D4E51526A4B;282E300F193C6F616E59;29182C43403E5A;2A09271A1E2A014A5E6B6C5B63427988;2B372D1B133F6766;2C0C04112526321C0308153C3D;2D0004202308170153546246413D;2E0007210D3124565F;2F0B000E3448453E60;300A001D2F1005575868694F50703C89;3100122B1F495C5564676D;320207222829140605655D6744;330216063305474C4D4E7551526A4B;34092E300F193C6159;35182C43403F3E5A;360904271A1E2A4A5E6B6C5B634278;37042D1B136766;38112526321C0815013C3D67;390B202308170153546246413D;3A0A07210D3124566E5F;3B0E03344845703E60;',
        ';003509001E2F554C4D4E453C51525D5F;010057586C646160;0200020E06100543;0300020721282923061F0565;0400042E2224533C7344;05360B04182526300F34335B633F3E74;060A1A13016246404B59;070C2D2B4A5E6B5A;0827111B0314082A0148413C3D;0920321C310316080148413C3D;0A35090319154754495C42;0B12070D1D2C174F50563E;0C1E2F05554C4D4E45717B3C51525D6D5F;0D57586C646160;0E02040E061043;0F360B0002040721282923061F653F;100A002E2224533C44;11000C182526300F34335B633E;12001A1303016246404B59;13002D032B4A5E6B6D5A;14350927111B0314082A0148413C6F3D;1520321C310316080168696A3D66;1619154754495C426E;1712070D1D2C174F5056727B3E;18041E2F554C4D4E453C51525D5F;19360B0457586C64613F60;1A0A020E06100543;1B020C0721282923061F0565;1C2E2224533C44;1D182526300F34335B633E;1E3509381A1303016246404B59;1F2D032B4A5E6B5A;2027111B14082A0148413C3D;2120321C3116080168696A3D66;22040319154754495C42;23360B0412070D1D2C174F50563F3E;240A1E2F05554C4D4E453C51525D5F;250C57586C646160;26020E06100543;27020721282923061F0565;2835092E2224533C6F44;29182526300F34335B633E;2A1A13016246404B5982;2B2D2B4A5E6B675A76;2C0427111B0314082A48413C3D;2D360B000420321C3116080168696A3F3D66;2E0A0019154754495C42;2F000C12070D1D2C174F50563E;30001E2F05554C4D4E45703C51525D5F;310057586C6461676D608E;323509020E0610054367;33020721282923061F057565;342E2224533C6E44;35182526300F34335B633E7974;3637041A13036246404B5982;37360B042D2B4A5E6B3F675A76;380A27111B14082A0148413C3D67;390C20321C3116080168696A3D66;3A0319154754495C42;3B12070D1D2C174F5056703E;',
        ';0000302007210D341556;01000217455D;020A0025262B2F060557586C5F;030B001406056246603C8F;0436000207282916105B6364656A;0537130E191F47483E;0622300F2C0168693F44;07021E33495C40413C;08090C04184A5E423D59;093504121A1B0308014C4D4E51524B3D5A;0A02272D321C1D232A4F507E61;0B1124535455433E66;0C0A2E2007210D341505566D;0D0B0217455D;0E3625262B2F0657586C;0F00140662463C4260;10000207282916105B6364656A3F79;1100130E191F47483E;1209350C0422300F032C01686944;1335000204031E33495C40413C6D;1418310308014A5E6B3D59;15121A1B0308014C4D4E51524B3D5A;160A02272D321C1D232A4F507E61;170B1124535455433C6F6E3E66;18362E2007210D341556;190217455D;1A25262B060557586C3F5F;1B14060562463C4260;1C09020C0407282916105B6364656A;1D3504130E03191F47483E;1E22300F032C01686944;1F02031E495C40413C;200A183108014A5E6B3D59;210B121A1B08014C4D4E51524B3D5A;223602272D321C1D232A4F507E61;231124535455433C3E66;242E2007210D34150556717C3F;25021745735D;26090C0425262B2F060557586C5F;27350414060562463C4260;280207282916105B6364656A74;29130E03191F47483E;2A0A22300F2C01686944;2B0B021E33495C40413C6F67;2C36381831034A5E6B3D59;2D00121A1B08014C4D4E51524B3D5A;2E0002272D321C1D232A4F507E613F;2F00112453545543727C3C3E66;3009000C042E2007210D34150556;313500020417455D676D;3225262B2F060557586C70675F;331406056246703C426084;340A0207282916105B6364656A;350B130E191F47486E3E;363622300F032C7544;37021E33495C40413C67;38183108014A5E6B3F3D675976;39121A1B08014C4D4E51524B3D5A;3A09020C04272D321C1D232A4F507E61;3B35041124535455433C3E66;',
        ';000A002E27202C2A475462464B;010B0002070D1E5666;02002F06150548456E5D;0300061705575868695B633C;040002130323495C645F;0507212829249060;0609341001534C4D4E415152;070212300F31031F3C61423F;080418220E032B080143403D44;090C041A1D14080833014A5E6B6C4F503D;0A0A022D1B16556A59;0B0B112526321C193C653E5A;0C2E27202C2A05475462464B6D;0D02070D1E5666;0E2F061548455D;0F000617575868695B633C85;10090002371323495C645F;11000721282903243F3E60;12000403341001534C4D4E415152;1300020C0412300F31031F3C61426D;140A18220E032B080143403D44;150B1A1D140833014A5E6B6C4F503D;16022D1B16556A59;17112526321C193C6F653E5A;182E27202C2A475462464B;1902070D1E5666;1A092F06150548455D;1B061705575868695B633C3F79;1C0204130323495C645F;1D0C040721282903243E60;1E0A03341001534C4D4E415152;1F0B0227300F311F3C6142;2018220E2B080143406E3D44;211A1D140833014A5E6B6C4F503D;22022D1B16556A59;23112526321C193C653E5A;24092E27202C2A0547546246717C4B;2502070D1E56733F66;26042F06150548455D;270C04061705575868695B633C;280A02130323495C645F;290B07212829243E60;2A341001534C4D4E415152;2B0212300F311F3C6F614267;2C3818220E032B0843403D44;2D001A1D140833014A5E6B5B4F503D78;2E0900022D1B16556A59;2F00112526321C19727C3C653F3E5A;3000042E27202C2A05475462464B;3100020C04070D1E56676D66;320A2F0615054845705D67;330B061705575868695B63703C74;34021323495C645F;3507212829243E60;36033410534C4D4E41755152;370212300F311F3C614267;380918220E2B080143403D6744;391A1D140833014A5E6B6C4F503F3D76;3A02042D1B16556A59;3B0C04112526321C193C653E5A;',
        ';00002E20391C246869655D59;010002345354495C5A;023509002707210D062A055B6356515277;0300132B06054C4D4E453C66;04000203142F1557586473614B3F;0512161743416A3E;060C072829310319015F;07360B02032C476C3C6E60;080A04182526300F1D1E0810014F503D;09041A081F01556246403D;0A022D224A5E6B4486;0B111B0E2333483C423E;0C35092E20321C24056869655D6D59;0D02345354495C5A;0E2707210D062A5B635651523F77;0F00132B064C4D4E453C66;1000020C03142F15575864614B;11360B001203161743416A3E;120A0004072829310319015F;13000204032C476C3C6D60;14182526300F1D1E0810014F503D;151A081F01556246403D;163509022D224A5E6B44;17111B0E2333483C6F423E;182E20321C246869655D3F59;1902345354495C5A;1A0C2707210D062A055B635651527F;1B360B3713032B06054C4D4E453C66;1C0A020403142F15575864614B;1D041203161743416A3E;1E0728293119015F;1F022C476C3C60;203509182526300F1D1E08104F503D;211A081F01556246403D;22022D224A5E6B3F447891;23111B0E2333483C423E;240C2E20321C24056869717C655D59;25360B021C5354495C6E5A;260A042707210D062A055B6356515280;270413032B06054C4D4E453C66;2802142F15575864614B;2912161743416A3E;2A35090728293119015F;2B022C476C3C6F6760;2C38182526300F1D1E08104F503F3D;2D001A081F01556246403D;2E0002092D224A5E6B4476;2F360B00111B0E233348727C3C423E;300A00042E20321C24056869655D59;31000204345354495C676D5A;322707210D062A055B6356705152677774;33132B06054C4D4E45703C66;34350902142F15575864614B;3512161743416A3E;36072829310319753F5F;37022C476C3C6760;380C182526300F1D1E0810014F503D67;39360B1A081F01556246403D;3A0A02042D224A5E6B44;3B04111B0E2333483C423E;',
        ';00090038041A221B194C4D4E44;0135000C042D321C2C335B6361655D77;02002E11130E1E06054754433C59;03001220070D0605565A;0400272F2A454142;050B252631032357583E66;06360A0324150162463C;07072128291D34174F50644B;080208015348553F3D5F;0902300F2B080168693D60;0A09041410495C403C6F;0B35090418161F4A5E6B6C5152403E;0C1A221B19054C4D4E6D44;0D2D321C2C335B6361655D77;0E2E11130E1E064754433C6E59;0F0B351220070D0306565A;10360A0027032F2A454142;1100252631032357583E66;12000324150162463C3F;1300072128291D34174F50644B6D;1409020408015348553D5F;1535020C04300F2B080168693D60;161410495C403C;1718161F4A5E6B6C51526A3E;181A221B194C4D4E4481;190B0A2E11130E031E06054754433C59;1A360A2E11130E031E06054754433C59;1B1220070D030605565A;1C27032F2A454173423F;1D252631032357583E66;1E090424150162463C;1F350C04072128291D34174F50644B;200208015348553D5F;2102300F2B080168693D60;221410495C403C92;230B18161F4A5E6B6C51526A3E7893;24360A1A221B19054C4D4E44;252D321C2C335B6361655D7F;26372E11130E031E06054754433C3F59;271220070D030605565A;280904272F2A454142;29350C042526312357583E66;2A2415016246703C;2B072128291D34174F50644B67;2C02085348556E3D5F;2D090002300F2B080168693D60;2E360A001410495C403C;2F0018161F4A5E6B6C51526A3E;30001A221B19054C4D4E717D3F4481;31002D321C2C335B6361655D676D8074;3209042E11130E1E06054754433C6F6759;33350C042720070D0605565A;34272F2A454142;35252631235758703E6687;36241562463C;370B072128291D34174F50644B67;38360A023A015348553D675F;3902300F2B08016869753D60;3A1410495C403C3F;3B18161F4A5E6B6C727D51526A3E76;',
        ';0000380C041A23104A5E6B5B63;010004122D1B13241F838A;020A002E11252622321C3406053C5D44;030B00200306330553544641;040007210D312B5659;050E031448453E5A;060E1D162F2A01575868694F503C6A;0719495C556466;0809020728292C081501515242653D;09021E081701474C4D4E3F3D;0A0C04300F3C6F614B5F;0B041843403E60;0C0A1A2310054A5E6B5B636D;0D0B122D1B1303241F838A94;0E2E11252622321C34063C5D44;0F002003063353546C624641;100007210D31032B5659;11000E031448453E5A;120900271D162F2A01575868694F503C6A;130019495C55643F6D66;14020C040728292C081501515242653D;1502041E081701474C4D4E3D;160A300F3C614B5F;170B1843403E60;181A23104A456B5B6378;19122D1B1303241F9583;1A2E11252622321C033406053C5D44;1B200306330553546C6246416E;1C0907210D31032B567359;1D0E1448453F3E5A;1E0C04271D163B2A01575868694F503C6A;1F0419495C556466;200A020728292C081501515242653D;210B021E081701474C4D4E3D;22300F3C614B5F;231843403E60;241A2310054A5E425B63;25122D1B1303241F;26092E11252622321C033406053C5D44;272006330553546C6246413F;280C0407210D312B5659;29040E1448453E5A;2A0A271D162F2A01575868694F50703C6A89;2B0B19495C55646766;2C020728292C0815515242653D;2D00021E081701474C4D4E3D;2E00300F3C614B5F;2F001843403E60;3009001A2310054A5E6B5B63717D7988;310037122D1B13241F3F676D;320C042E11252622321C3406053C6F5D6744;33042006330553546C624641;340A07210D312B5659;350B0E03144845703E5A;36271D162F2A575868694F503C6A;3719495C55646766;38020728292C081501515242653D67;39021E081701474C4D4E756E3D;3A09300F3C614B5F;3B184340727D3F3E60;',
        ';000A003837041A1316624640425D6A5F;01360B00042D194A5E6B4B60;020009111B032C06100548413C;030020321C310310061F056869;0400224754495C7344;05070D1D334F505651523F3E;063509232F01554C4D4E453C59;070C24575864615A;0802270E34082A01433D;09020721282908016E653D66;0A0A042B15536C3C6F;0B360B0412182526300F14175B633E;0C1A13031605624640425D6A6D5F;0D2D03194A5E6B4B60;0E2E111B33061048413C;0F0020321C31031E061F68693F;1035090022034754495C44;11000C070D1D334F505651523E;1200232F01554C4D4E453C59;130024575864616D5A;140A0204270E0F082A01433D;15360B0204072128290801653D66;162B15536C3C;17121825260D0F14175B633E;181A1316624640425D6A5F82;192D03194A5E6B4B3F60;1A35092E111B032C061048413C;1B0C20321C31031E061F056869;1C224754495C44;1D07121D334F505651523E;1E0A04232F01554C4D4E453C59;1F360B0424575864615A;2002270E34082A01433D;2102072128290801653D66;222B15536C3C;2312182526300F14175B633F3E;2435091A13031605624640425D6A5F;250C2D03194A5E6B4B60;262E111B2C06100548413C;2720321C311E061F056869;280A04224746495C44;29360B04070D1D334F505651523E;2A232F01554C4D4E45703C59;2B2457586461675A96;2C02270E34082A433D;2D0002072128290801653F3D66;2E3509002B15536C3C;2F000C12182526300F14175B633E;30001A1316624640717D425D6A5F82;31002D194A5E6B4B676D6076;320A042E111B2C06100548413C6F67;33360B0420321C311E061F0568696E;3422034754495C44;35070D1D334F50567051523E;36232F554C4D4E453C59;3724575864613F675A;38350902270E34082A01433D67;39020C07212829080175653D66;3A2B15536C3C;3B12182526300F14175B63727D3E7974;'
      ],
      getTimeZhiIndex:function(hm){
        if(!hm){
          return 0;
        }
        if(hm.length>5){
          hm = hm.substring(0,5);
        }
        var x = 1;
        for(var i=1;i<22;i+=2){
          if(hm>=((i<10?'0':'')+i+':00')&&hm<=((i+1<10?'0':'')+(i+1)+':59')){
            return x;
          }
          x++;
        }
        return 0;
      },
      convertTime:function(hm){
        return this.ZHI[this.getTimeZhiIndex(hm)+1];
      },
      getJiaZiIndex:function(ganZhi){
        return this.index(ganZhi, this.JIA_ZI, 0);
      },
      hex:function(n){
        var hex = n.toString(16);
        if(hex.length<2){
          hex = '0'+hex;
        }
        return hex.toUpperCase();
      },
      getDayYi:function(monthGanZhi,dayGanZhi){
        var l = [];
        var day = this.hex(this.getJiaZiIndex(dayGanZhi));
        var month = this.hex(this.getJiaZiIndex(monthGanZhi));
        var right = this.DAY_YI_JI;
        var index = right.indexOf(day+'=');
        while(index>-1) {
          right = right.substring(index+3);
          var left = right;
          if (left.indexOf('=')>-1) {
            left = left.substring(0, left.indexOf('=') - 2);
          }
          var matched = false;
          var months = left.substring(0, left.indexOf(':'));
          var i;
          var j;
          for (i = 0, j = months.length; i < j; i += 2) {
            if (months.substring(i, i+2)===month) {
              matched = true;
              break;
            }
          }
          if(matched) {
            var ys = left.substring(left.indexOf(':') + 1);
            ys = ys.substring(0, ys.indexOf(','));
            for (i = 0, j = ys.length; i < j; i += 2) {
              l.push(this.YI_JI[parseInt(ys.substring(i, i+2),16)]);
            }
            break;
          }
          index = right.indexOf(day+'=');
        }
        if(l.length<1){
          l.push(this.SHEN_SHA[0]);
        }
        return l;
      },
      getDayJi:function(monthGanZhi,dayGanZhi){
        var l = [];
        var day = this.hex(this.getJiaZiIndex(dayGanZhi));
        var month = this.hex(this.getJiaZiIndex(monthGanZhi));
        var right = this.DAY_YI_JI;
        var index = right.indexOf(day+'=');
        while(index>-1) {
          right = right.substring(index+3);
          var left = right;
          if (left.indexOf('=')>-1) {
            left = left.substring(0, left.indexOf('=') - 2);
          }
          var matched = false;
          var months = left.substring(0, left.indexOf(':'));
          var i;
          var j;
          for (i = 0, j = months.length; i < j; i += 2) {
            if (months.substring(i, i+2)===month) {
              matched = true;
              break;
            }
          }
          if(matched) {
            var js = left.substring(left.indexOf(',')+1);
            for (i = 0, j = js.length; i < j; i += 2) {
              l.push(this.YI_JI[parseInt(js.substring(i, i+2),16)]);
            }
            break;
          }
          index = right.indexOf(day+'=');
        }
        if(l.length<1){
          l.push(this.SHEN_SHA[0]);
        }
        return l;
      },
      getDayJiShen:function(monthZhiIndex, dayGanZhi){
        var l = [];
        var m = monthZhiIndex - 2;
        if (m < 0) {
          m += 12;
        }
        var index = this.getJiaZiIndex(dayGanZhi).toString(16).toUpperCase();
        if (index.length < 2) {
          index = '0' + index;
        }
        var matcher = new RegExp(';' + index + '(.[^;]*)', 'g').exec(this.DAY_SHEN_SHA[m]);
        if (matcher) {
          var data = matcher[1];
          for (var i = 0, j = data.length; i < j; i += 2) {
            var n = parseInt(data.substring(i, i + 2), 16);
            if (n < 60) {
              l.push(this.SHEN_SHA[n + 1]);
            }
          }
        }
        if(l.length < 1) {
          l.push(this.SHEN_SHA[0]);
        }
        return l;
      },
      getDayXiongSha:function(monthZhiIndex, dayGanZhi){
        var l = [];
        var m = monthZhiIndex - 2;
        if (m < 0) {
          m += 12;
        }
        var index = this.getJiaZiIndex(dayGanZhi).toString(16).toUpperCase();
        if (index.length < 2) {
          index = '0' + index;
        }
        var matcher = new RegExp(';' + index + '(.[^;]*)', 'g').exec(this.DAY_SHEN_SHA[m]);
        if (matcher) {
          var data = matcher[1];
          for (var i = 0, j = data.length; i < j; i += 2) {
            var n = parseInt(data.substring(i, i + 2), 16);
            if (n >= 60) {
              l.push(this.SHEN_SHA[n + 1]);
            }
          }
        }
        if(l.length < 1) {
          l.push(this.SHEN_SHA[0]);
        }
        return l;
      },
      getTimeYi:function(dayGanZhi,timeGanZhi){
        var l = [];
        var day = this.hex(this.getJiaZiIndex(dayGanZhi));
        var time = this.hex(this.getJiaZiIndex(timeGanZhi));
        var index = this.TIME_YI_JI.indexOf(day+time+'=');
        if(index>-1) {
          var left = this.TIME_YI_JI.substring(index + 5);
          if (left.indexOf('=')>-1) {
            left = left.substring(0, left.indexOf('=') - 4);
          }
          var ys = left.substring(0, left.indexOf(','));
          for (var i = 0, j = ys.length; i < j; i += 2) {
            l.push(this.YI_JI[parseInt(ys.substring(i, i+2), 16)]);
          }
        }
        if(l.length<1){
          l.push(this.SHEN_SHA[0]);
        }
        return l;
      },
      getTimeJi:function(dayGanZhi,timeGanZhi){
        var l = [];
        var day = this.hex(this.getJiaZiIndex(dayGanZhi));
        var time = this.hex(this.getJiaZiIndex(timeGanZhi));
        var index = this.TIME_YI_JI.indexOf(day+time+'=');
        if(index>-1) {
          var left = this.TIME_YI_JI.substring(index + 5);
          if (left.indexOf('=')>-1) {
            left = left.substring(0, left.indexOf('=') - 4);
          }
          var js = left.substring(left.indexOf(',')+1);
          for (var i = 0, j = js.length; i < j; i += 2) {
            l.push(this.YI_JI[parseInt(js.substring(i, i+2), 16)]);
          }
        }
        if(l.length<1){
          l.push(this.SHEN_SHA[0]);
        }
        return l;
      },
      getXunIndex:function(ganZhi){
        var diff = this.find(ganZhi, this.GAN).index - this.find(ganZhi, this.ZHI).index;
        if (diff < 0) {
          diff += 12;
        }
        return Math.floor(diff/2);
      },
      getXun:function(ganZhi){
        return this.XUN[this.getXunIndex(ganZhi)];
      },
      getXunKong:function(ganZhi){
        return this.XUN_KONG[this.getXunIndex(ganZhi)];
      },
      index:function(name, names, offset) {
        for (var i = 0, j = names.length; i < j; i++) {
          if (names[i] === name) {
            return i + offset;
          }
        }
        return -1;
      },
      find:function(s, arr){
        for (var i = 0, j = arr.length; i < j; i++) {
          var v = arr[i];
          if (v.length < 1) {
            continue;
          }
          if (s.indexOf(v) > -1) {
            return {
              index: i,
              value: v
            }
          }
        }
        return null;
      }
    };
  })();
  var HolidayUtil = (function(_NAMES){
    var _SIZE = 18;
    var _ZERO='0'.charCodeAt(0);
    var _TAG_REMOVE = '~';
    var _NAMES_IN_USE=_NAMES,_DATA='200112290020020101200112300020020101200201010120020101200201020120020101200201030120020101200202091020020212200202101020020212200202121120020212200202131120020212200202141120020212200202151120020212200202161120020212200202171120020212200202181120020212200204273020020501200204283020020501200205013120020501200205023120020501200205033120020501200205043120020501200205053120020501200205063120020501200205073120020501200209286020021001200209296020021001200210016120021001200210026120021001200210036120021001200210046120021001200210056120021001200210066120021001200210076120021001200301010120030101200302011120030201200302021120030201200302031120030201200302041120030201200302051120030201200302061120030201200302071120030201200302081020030201200302091020030201200304263020030501200304273020030501200305013120030501200305023120030501200305033120030501200305043120030501200305053120030501200305063120030501200305073120030501200309276020031001200309286020031001200310016120031001200310026120031001200310036120031001200310046120031001200310056120031001200310066120031001200310076120031001200401010120040101200401171020040122200401181020040122200401221120040122200401231120040122200401241120040122200401251120040122200401261120040122200401271120040122200401281120040122200405013120040501200405023120040501200405033120040501200405043120040501200405053120040501200405063120040501200405073120040501200405083020040501200405093020040501200410016120041001200410026120041001200410036120041001200410046120041001200410056120041001200410066120041001200410076120041001200410096020041001200410106020041001200501010120050101200501020120050101200501030120050101200502051020050209200502061020050209200502091120050209200502101120050209200502111120050209200502121120050209200502131120050209200502141120050209200502151120050209200504303020050501200505013120050501200505023120050501200505033120050501200505043120050501200505053120050501200505063120050501200505073120050501200505083020050501200510016120051001200510026120051001200510036120051001200510046120051001200510056120051001200510066120051001200510076120051001200510086020051001200510096020051001200512310020060101200601010120060101200601020120060101200601030120060101200601281020060129200601291120060129200601301120060129200601311120060129200602011120060129200602021120060129200602031120060129200602041120060129200602051020060129200604293020060501200604303020060501200605013120060501200605023120060501200605033120060501200605043120060501200605053120060501200605063120060501200605073120060501200609306020061001200610016120061001200610026120061001200610036120061001200610046120061001200610056120061001200610066120061001200610076120061001200610086020061001200612300020070101200612310020070101200701010120070101200701020120070101200701030120070101200702171020070218200702181120070218200702191120070218200702201120070218200702211120070218200702221120070218200702231120070218200702241120070218200702251020070218200704283020070501200704293020070501200705013120070501200705023120070501200705033120070501200705043120070501200705053120070501200705063120070501200705073120070501200709296020071001200709306020071001200710016120071001200710026120071001200710036120071001200710046120071001200710056120071001200710066120071001200710076120071001200712290020080101200712300120080101200712310120080101200801010120080101200802021020080206200802031020080206200802061120080206200802071120080206200802081120080206200802091120080206200802101120080206200802111120080206200802121120080206200804042120080404200804052120080404200804062120080404200805013120080501200805023120080501200805033120080501200805043020080501200806074120080608200806084120080608200806094120080608200809135120080914200809145120080914200809155120080914200809276020081001200809286020081001200809296120081001200809306120081001200810016120081001200810026120081001200810036120081001200810046120081001200810056120081001200901010120090101200901020120090101200901030120090101200901040020090101200901241020090125200901251120090125200901261120090125200901271120090125200901281120090125200901291120090125200901301120090125200901311120090125200902011020090125200904042120090404200904052120090404200904062120090404200905013120090501200905023120090501200905033120090501200905284120090528200905294120090528200905304120090528200905314020090528200909276020091001200910016120091001200910026120091001200910036120091001200910046120091001200910055120091003200910065120091003200910075120091003200910085120091003200910105020091003201001010120100101201001020120100101201001030120100101201002131120100213201002141120100213201002151120100213201002161120100213201002171120100213201002181120100213201002191120100213201002201020100213201002211020100213201004032120100405201004042120100405201004052120100405201005013120100501201005023120100501201005033120100501201006124020100616201006134020100616201006144120100616201006154120100616201006164120100616201009195020100922201009225120100922201009235120100922201009245120100922201009255020100922201009266020101001201010016120101001201010026120101001201010036120101001201010046120101001201010056120101001201010066120101001201010076120101001201010096020101001201101010120110101201101020120110101201101030120110101201101301020110203201102021120110203201102031120110203201102041120110203201102051120110203201102061120110203201102071120110203201102081120110203201102121020110203201104022020110405201104032120110405201104042120110405201104052120110405201104303120110501201105013120110501201105023120110501201106044120110606201106054120110606201106064120110606201109105120110912201109115120110912201109125120110912201110016120111001201110026120111001201110036120111001201110046120111001201110056120111001201110066120111001201110076120111001201110086020111001201110096020111001201112310020120101201201010120120101201201020120120101201201030120120101201201211020120123201201221120120123201201231120120123201201241120120123201201251120120123201201261120120123201201271120120123201201281120120123201201291020120123201203312020120404201204012020120404201204022120120404201204032120120404201204042120120404201204283020120501201204293120120501201204303120120501201205013120120501201205023020120501201206224120120623201206234120120623201206244120120623201209295020120930201209305120120930201210016120121001201210026120121001201210036120121001201210046120121001201210056120121001201210066120121001201210076120121001201210086020121001201301010120130101201301020120130101201301030120130101201301050020130101201301060020130101201302091120130210201302101120130210201302111120130210201302121120130210201302131120130210201302141120130210201302151120130210201302161020130210201302171020130210201304042120130404201304052120130404201304062120130404201304273020130501201304283020130501201304293120130501201304303120130501201305013120130501201306084020130612201306094020130612201306104120130612201306114120130612201306124120130612201309195120130919201309205120130919201309215120130919201309225020130919201309296020131001201310016120131001201310026120131001201310036120131001201310046120131001201310056120131001201310066120131001201310076120131001201401010120140101201401261020140131201401311120140131201402011120140131201402021120140131201402031120140131201402041120140131201402051120140131201402061120140131201402081020140131201404052120140405201404062120140405201404072120140405201405013120140501201405023120140501201405033120140501201405043020140501201405314120140602201406014120140602201406024120140602201409065120140908201409075120140908201409085120140908201409286020141001201410016120141001201410026120141001201410036120141001201410046120141004201410056120141001201410066120141001201410076120141001201410116020141001201501010120150101201501020120150101201501030120150101201501040020150101201502151020150219201502181120150219201502191120150219201502201120150219201502211120150219201502221120150219201502231120150219201502241120150219201502281020150219201504042120150405201504052120150405201504062120150405201505013120150501201505023120150501201505033120150501201506204120150620201506214120150620201506224120150620201509038120150903201509048120150903201509058120150903201509068020150903201509265120150927201509275120150927201510016120151001201510026120151001201510036120151001201510046120151004201510056120151001201510066120151001201510076120151001201510106020151001201601010120160101201601020120160101201601030120160101201602061020160208201602071120160208201602081120160208201602091120160208201602101120160208201602111120160208201602121120160208201602131120160208201602141020160208201604022120160404201604032120160404201604042120160404201604303120160501201605013120160501201605023120160501201606094120160609201606104120160609201606114120160609201606124020160609201609155120160915201609165120160915201609175120160915201609185020160915201610016120161001201610026120161001201610036120161001201610046120161001201610056120161001201610066120161001201610076120161001201610086020161001201610096020161001201612310120170101201701010120170101201701020120170101201701221020170128201701271120170128201701281120170128201701291120170128201701301120170128201701311120170128201702011120170128201702021120170128201702041020170128201704012020170404201704022120170404201704032120170404201704042120170404201704293120170501201704303120170501201705013120170501201705274020170530201705284120170530201705294120170530201705304120170530201709306020171001201710016120171001201710026120171001201710036120171001201710045120171004201710056120171001201710066120171001201710076120171001201710086120171001201712300120180101201712310120180101201801010120180101201802111020180216201802151120180216201802161120180216201802171120180216201802181120180216201802191120180216201802201120180216201802211120180216201802241020180216201804052120180405201804062120180405201804072120180405201804082020180405201804283020180501201804293120180501201804303120180501201805013120180501201806164120180618201806174120180618201806184120180618201809225120180924201809235120180924201809245120180924201809296020181001201809306020181001201810016120181001201810026120181001201810036120181001201810046120181001201810056120181001201810066120181001201810076120181001201812290020190101201812300120190101201812310120190101201901010120190101201902021020190205201902031020190205201902041120190205201902051120190205201902061120190205201902071120190205201902081120190205201902091120190205201902101120190205201904052120190405201904062120190405201904072120190405201904283020190501201905013120190501201905023120190501201905033120190501201905043120190501201905053020190501201906074120190607201906084120190607201906094120190607201909135120190913201909145120190913201909155120190913201909296020191001201910016120191001201910026120191001201910036120191001201910046120191001201910056120191001201910066120191001201910076120191001201910126020191001202001010120200101202001191020200125202001241120200125202001251120200125202001261120200125202001271120200125202001281120200125202001291120200125202001301120200125202001311120200125202002011120200125202002021120200125202004042120200404202004052120200404202004062120200404202004263020200501202005013120200501202005023120200501202005033120200501202005043120200501202005053120200501202005093020200501202006254120200625202006264120200625202006274120200625202006284020200625202009277020201001202010017120201001202010026120201001202010036120201001202010046120201001202010056120201001202010066120201001202010076120201001202010086120201001202010106020201001202101010120210101202101020120210101202101030120210101202102071020210212202102111120210212202102121120210212202102131120210212202102141120210212202102151120210212202102161120210212202102171120210212202102201020210212202104032120210404202104042120210404202104052120210404202104253020210501202105013120210501202105023120210501202105033120210501202105043120210501202105053120210501202105083020210501202106124120210614202106134120210614202106144120210614202109185020210921202109195120210921202109205120210921202109215120210921202109266020211001202110016120211001202110026120211001202110036120211001202110046120211001202110056120211001202110066120211001202110076120211001202110096020211001202201010120220101202201020120220101202201030120220101202201291020220201202201301020220201202201311120220201202202011120220201202202021120220201202202031120220201202202041120220201202202051120220201202202061120220201202204022020220405202204032120220405202204042120220405202204052120220405202204243020220501202204303120220501202205013120220501202205023120220501202205033120220501202205043120220501202205073020220501202206034120220603202206044120220603202206054120220603202209105120220910202209115120220910202209125120220910202210016120221001202210026120221001202210036120221001202210046120221001202210056120221001202210066120221001202210076120221001202210086020221001202210096020221001202212310120230101202301010120230101202301020120230101202301211120230122202301221120230122202301231120230122202301241120230122202301251120230122202301261120230122202301271120230122202301281020230122202301291020230122202304052120230405202304233020230501202304293120230501202304303120230501202305013120230501202305023120230501202305033120230501202305063020230501202306224120230622202306234120230622202306244120230622202306254020230622202309295120230929202309306120231001202310016120231001202310026120231001202310036120231001202310046120231001202310056120231001202310066120231001202310076020231001202310086020231001202312300120240101202312310120240101202401010120240101202402041020240210202402101120240210202402111120240210202402121120240210202402131120240210202402141120240210202402151120240210202402161120240210202402171120240210202402181020240210202404042120240404202404052120240404202404062120240404202404072020240404202404283020240501202405013120240501202405023120240501202405033120240501202405043120240501202405053120240501202405113020240501202406084120240610202406094120240610202406104120240610202409145020240917202409155120240917202409165120240917202409175120240917202409296020241001202410016120241001202410026120241001202410036120241001202410046120241001202410056120241001202410066120241001202410076120241001202410126020241001202501010120250101202501261020250129202501281120250129202501291120250129202501301120250129202501311120250129202502011120250129202502021120250129202502031120250129202502041120250129202502081020250129202504042120250404202504052120250404202504062120250404202504273020250501202505013120250501202505023120250501202505033120250501202505043120250501202505053120250501202505314120250531202506014120250531202506024120250531202509287020251001202510017120251001202510027120251001202510037120251001202510047120251001202510057120251001202510067120251001202510077120251001202510087120251001202510117020251001202601010120260101202601020120260101202601030120260101202601040020260101202602141020260217202602151120260217202602161120260217202602171120260217202602181120260217202602191120260217202602201120260217202602211120260217202602221120260217202602231120260217202602281020260217202604042120260405202604052120260405202604062120260405202605013120260501202605023120260501202605033120260501202605043120260501202605053120260501202605093020260501202606194120260619202606204120260619202606214120260619202609206020261001202609255120260925202609265120260925202609275120260925202610016120261001202610026120261001202610036120261001202610046120261001202610056120261001202610066120261001202610076120261001202610106020261001';
    var _DATA_IN_USE = _DATA;
    var _padding = function(n){
      return (n<10?'0':'')+n;
    };
    var _ymd = function(s){
      return s.indexOf('-')<0?(s.substring(0,4)+'-'+s.substring(4,6)+'-'+s.substring(6)):s;
    };
    var _buildHoliday = function(day,name,work,target){
      return {
        _p:{
          day:_ymd(day),
          name:name,
          work:work,
          target:_ymd(target)
        },
        getDay:function(){
          return this._p.day;
        },
        setDay:function(v){
          this._p.day = _ymd(v);
        },
        getName:function(){
          return this._p.name;
        },
        setName:function(v){
          this._p.name = v;
        },
        isWork:function(){
          return this._p.work;
        },
        setWork:function(v){
          this._p.work = v;
        },
        getTarget:function(){
          return this._p.target;
        },
        setTarget:function(v){
          this._p.target = _ymd(v);
        },
        toString:function(){
          return this._p.day+' '+this._p.name+(this._p.work?'调休':'')+' '+this._p.target;
        }
      };
    };
    var _buildHolidayForward = function(s){
      var day = s.substring(0,8);
      var name = _NAMES_IN_USE[s.charCodeAt(8)-_ZERO];
      var work = s.charCodeAt(9)===_ZERO;
      var target = s.substring(10, 18);
      return _buildHoliday(day,name,work,target);
    };
    var _buildHolidayBackward = function(s){
      var size = s.length;
      var day = s.substring(size-18,size-10);
      var name = _NAMES_IN_USE[s.charCodeAt(size-10)-_ZERO];
      var work = s.charCodeAt(size-9)===_ZERO;
      var target = s.substring(size-8);
      return _buildHoliday(day,name,work,target);
    };
    var _findForward = function(key){
      var start = _DATA_IN_USE.indexOf(key);
      if(start<0) {
        return null;
      }
      var right = _DATA_IN_USE.substring(start);
      var n = right.length%_SIZE;
      if(n>0){
        right = right.substring(n);
      }
      while((0!==right.indexOf(key))&&right.length>=_SIZE){
        right = right.substring(_SIZE);
      }
      return right;
    };
    var _findBackward = function(key){
      var start = _DATA_IN_USE.lastIndexOf(key);
      if(start<0) {
        return null;
      }
      var keySize = key.length;
      var left = _DATA_IN_USE.substring(0,start+keySize);
      var size = left.length;
      var n = size%_SIZE;
      if(n>0){
        left = left.substring(0,size-n);
      }
      size = left.length;
      while((size-keySize!==left.lastIndexOf(key))&&size>=_SIZE){
        left = left.substring(0,size-_SIZE);
        size = left.length;
      }
      return left;
    };
    var _findHolidaysForward = function(key){
      var l = [];
      var s = _findForward(key);
      if(null==s) {
        return l;
      }
      while(0===s.indexOf(key)){
        l.push(_buildHolidayForward(s));
        s = s.substring(_SIZE);
      }
      return l;
    };
    var _findHolidaysBackward = function(key){
      var l = [];
      var s = _findBackward(key);
      if(null==s) {
        return l;
      }
      var size = s.length;
      var keySize = key.length;
      while(size-keySize===s.lastIndexOf(key)){
        l.push(_buildHolidayBackward(s));
        s = s.substring(0,size-_SIZE);
        size = s.length;
      }
      l.reverse();
      return l;
    };
    var _getHoliday = function(args){
      var l = [];
      switch(args.length){
        case 1:
          l = _findHolidaysForward(args[0].replace(/-/g,''));
          break;
        case 3:
          l = _findHolidaysForward(args[0]+_padding(args[1])+_padding(args[2]));
          break;
      }
      return l.length<1?null:l[0];
    };
    var _getHolidays = function(args){
      var l = [];
      switch(args.length){
        case 1:
          l = _findHolidaysForward((args[0]+'').replace(/-/g,''));
          break;
        case 2:
          l = _findHolidaysForward(args[0]+_padding(args[1]));
          break;
      }
      return l;
    };
    var _getHolidaysByTarget = function(args){
      var l = [];
      switch(args.length){
        case 1:
          l = _findHolidaysBackward((args[0]+'').replace(/-/g,''));
          break;
        case 3:
          l = _findHolidaysBackward(args[0]+_padding(args[1])+_padding(args[2]));
          break;
      }
      return l;
    };
    var _fixNames = function(names){
      if(names){
        _NAMES_IN_USE = names;
      }
    };
    var _fixData = function(data){
      if(!data){
        return;
      }
      var append = [];
      while(data.length>=_SIZE){
        var segment = data.substring(0,_SIZE);
        var day = segment.substring(0,8);
        var remove = _TAG_REMOVE === segment.substring(8, 9);
        var holiday = _getHoliday([day]);
        if(!holiday){
          if (!remove) {
            append.push(segment);
          }
        }else{
          var nameIndex = -1;
          for(var i=0,j=_NAMES_IN_USE.length;i<j;i++){
            if(_NAMES_IN_USE[i]===holiday.getName()){
              nameIndex = i;
              break;
            }
          }
          if(nameIndex>-1){
            var old = day + String.fromCharCode(nameIndex + _ZERO) + (holiday.isWork() ? '0' : '1') + holiday.getTarget().replace(/-/g, '');
            _DATA_IN_USE = _DATA_IN_USE.replace(new RegExp(old, 'g'), remove ? '' : segment);
          }
        }
        data = data.substring(_SIZE);
      }
      if(append.length>0){
        _DATA_IN_USE += append.join('');
      }
    };
    var _fix = function(args){
      switch(args.length){
        case 1:
          _fixData(args[0]);
          break;
        case 2:
          _fixNames(args[0]);
          _fixData(args[1]);
          break;
      }
    };
    return {
      NAMES:_NAMES,
      getHoliday:function(){return _getHoliday(arguments);},
      getHolidays:function(){return _getHolidays(arguments);},
      getHolidaysByTarget:function(){return _getHolidaysByTarget(arguments);},
      fix:function(){_fix(arguments);}
    };
  })(['元旦节','春节','清明节','劳动节','端午节','中秋节','国庆节','国庆中秋','抗战胜利日']);
  var NineStar = (function(){
    var _fromIndex=function(index){
      return {
        _p:{index:index},
        getNumber:function(){return NineStarUtil.NUMBER[this._p.index];},
        getColor:function(){return NineStarUtil.COLOR[this._p.index];},
        getWuXing:function(){return NineStarUtil.WU_XING[this._p.index];},
        getPosition:function(){return NineStarUtil.POSITION[this._p.index];},
        getPositionDesc:function(){return LunarUtil.POSITION_DESC[this.getPosition()];},
        getNameInXuanKong:function(){return NineStar.NAME_XUAN_KONG[this._p.index];},
        getNameInBeiDou:function(){return NineStar.NAME_BEI_DOU[this._p.index];},
        getNameInQiMen:function(){return NineStar.NAME_QI_MEN[this._p.index];},
        getNameInTaiYi:function(){return NineStar.NAME_TAI_YI[this._p.index];},
        getLuckInQiMen:function(){return NineStar.LUCK_QI_MEN[this._p.index];},
        getLuckInXuanKong:function(){return NineStarUtil.LUCK_XUAN_KONG[this._p.index];},
        getYinYangInQiMen:function(){return NineStarUtil.YIN_YANG_QI_MEN[this._p.index];},
        getTypeInTaiYi:function(){return NineStar.TYPE_TAI_YI[this._p.index];},
        getBaMenInQiMen:function(){return NineStar.BA_MEN_QI_MEN[this._p.index];},
        getSongInTaiYi:function(){return NineStar.SONG_TAI_YI[this._p.index];},
        getIndex:function(){return this._p.index;},
        toString:function(){return this.getNumber()+this.getColor()+this.getWuXing()+this.getNameInBeiDou();},
        toFullString:function(){
          var s = this.getNumber();
          s += this.getColor();
          s += this.getWuXing();
          s += ' ';
          s += this.getPosition();
          s += '(';
          s += this.getPositionDesc();
          s += ') ';
          s += this.getNameInBeiDou();
          s += ' 玄空[';
          s += this.getNameInXuanKong();
          s += ' ';
          s += this.getLuckInXuanKong();
          s += '] 奇门[';
          s += this.getNameInQiMen();
          s += ' ';
          s += this.getLuckInQiMen();
          if(this.getBaMenInQiMen().length>0) {
            s += ' ';
            s += this.getBaMenInQiMen();
            s += '门';
          }
          s += ' ';
          s += this.getYinYangInQiMen();
          s += '] 太乙[';
          s += this.getNameInTaiYi();
          s += ' ';
          s += this.getTypeInTaiYi();
          s += ']';
          return s;
        }
      };
    };
    return {
      NAME_BEI_DOU:['天枢','天璇','天玑','天权','玉衡','开阳','摇光','洞明','隐元'],
      NAME_XUAN_KONG:['贪狼','巨门','禄存','文曲','廉贞','武曲','破军','左辅','右弼'],
      NAME_QI_MEN:['天蓬','天芮','天冲','天辅','天禽','天心','天柱','天任','天英'],
      BA_MEN_QI_MEN:['休','死','伤','杜','','开','惊','生','景'],
      NAME_TAI_YI:['太乙','摄提','轩辕','招摇','天符','青龙','咸池','太阴','天乙'],
      TYPE_TAI_YI:['吉神','凶神','安神','安神','凶神','吉神','凶神','吉神','吉神'],
      SONG_TAI_YI:['门中太乙明，星官号贪狼，赌彩财喜旺，婚姻大吉昌，出入无阻挡，参谒见贤良，此行三五里，黑衣别阴阳。','门前见摄提，百事必忧疑，相生犹自可，相克祸必临，死门并相会，老妇哭悲啼，求谋并吉事，尽皆不相宜，只可藏隐遁，若动伤身疾。','出入会轩辕，凡事必缠牵，相生全不美，相克更忧煎，远行多不利，博彩尽输钱，九天玄女法，句句不虚言。','招摇号木星，当之事莫行，相克行人阻，阴人口舌迎，梦寐多惊惧，屋响斧自鸣，阴阳消息理，万法弗违情。','五鬼为天符，当门阴女谋，相克无好事，行路阻中途，走失难寻觅，道逢有尼姑，此星当门值，万事有灾除。','神光跃青龙，财气喜重重，投入有酒食，赌彩最兴隆，更逢相生旺，休言克破凶，见贵安营寨，万事总吉同。','吾将为咸池，当之尽不宜，出入多不利，相克有灾情，赌彩全输尽，求财空手回，仙人真妙语，愚人莫与知，动用虚惊退，反复逆风吹。','坐临太阴星，百祸不相侵，求谋悉成就，知交有觅寻，回风归来路，恐有殃伏起，密语中记取，慎乎莫轻行。','迎来天乙星，相逢百事兴，运用和合庆，茶酒喜相迎，求谋并嫁娶，好合有天成，祸福如神验，吉凶甚分明。'],
      LUCK_QI_MEN:['大凶','大凶','小吉','大吉','大吉','大吉','小凶','小吉','小凶'],
      fromIndex:function(index){return _fromIndex(index);}
    };
  })();
  var EightChar = (function(){
    var _fromLunar=function(lunar){
      return {
        _p:{sect:2,lunar:lunar},
        setSect:function(sect){
          sect *= 1;
          this._p.sect=(1===sect)?1:2;
        },
        getSect:function(){return this._p.sect;},
        getDayGanIndex:function(){return 2===this._p.sect?this._p.lunar.getDayGanIndexExact2():this._p.lunar.getDayGanIndexExact();},
        getDayZhiIndex:function(){return 2===this._p.sect?this._p.lunar.getDayZhiIndexExact2():this._p.lunar.getDayZhiIndexExact();},
        getYear:function(){return this._p.lunar.getYearInGanZhiExact();},
        getYearGan:function(){return this._p.lunar.getYearGanExact();},
        getYearZhi:function(){return this._p.lunar.getYearZhiExact();},
        getYearHideGan:function(){return LunarUtil.ZHI_HIDE_GAN[this.getYearZhi()];},
        getYearWuXing:function(){return LunarUtil.WU_XING_GAN[this.getYearGan()]+LunarUtil.WU_XING_ZHI[this.getYearZhi()];},
        getYearNaYin:function(){return LunarUtil.NAYIN[this.getYear()];},
        getYearShiShenGan:function(){return LunarUtil.SHI_SHEN[this.getDayGan()+this.getYearGan()];},
        getYearShiShenZhi:function(){
          var dayGan = this.getDayGan();
          var hideGan = LunarUtil.ZHI_HIDE_GAN[this.getYearZhi()];
          var l = [];
          for(var i=0,j=hideGan.length;i<j;i++){
            l.push(LunarUtil.SHI_SHEN[dayGan+hideGan[i]]);
          }
          return l;
        },
        _getDiShi:function(zhiIndex){
          var offset = LunarUtil.CHANG_SHENG_OFFSET[this.getDayGan()];
          var index = offset + (this.getDayGanIndex()%2===0?zhiIndex:-zhiIndex);
          if(index>=12){
            index -= 12;
          }
          if(index<0){
            index += 12;
          }
          return LunarUtil.CHANG_SHENG[index];
        },
        getYearDiShi:function(){return this._getDiShi(this._p.lunar.getYearZhiIndexExact());},
        getYearXun:function(){return this._p.lunar.getYearXunExact()},
        getYearXunKong:function(){return this._p.lunar.getYearXunKongExact()},
        getMonth:function(){return this._p.lunar.getMonthInGanZhiExact();},
        getMonthGan:function(){return this._p.lunar.getMonthGanExact();},
        getMonthZhi:function(){return this._p.lunar.getMonthZhiExact();},
        getMonthHideGan:function(){return LunarUtil.ZHI_HIDE_GAN[this.getMonthZhi()];},
        getMonthWuXing:function(){return LunarUtil.WU_XING_GAN[this.getMonthGan()]+LunarUtil.WU_XING_ZHI[this.getMonthZhi()];},
        getMonthNaYin:function(){return LunarUtil.NAYIN[this.getMonth()];},
        getMonthShiShenGan:function(){return LunarUtil.SHI_SHEN[this.getDayGan()+this.getMonthGan()];},
        getMonthShiShenZhi:function(){
          var dayGan = this.getDayGan();
          var hideGan = LunarUtil.ZHI_HIDE_GAN[this.getMonthZhi()];
          var l = [];
          for(var i=0,j=hideGan.length;i<j;i++){
            l.push(LunarUtil.SHI_SHEN[dayGan+hideGan[i]]);
          }
          return l;
        },
        getMonthDiShi:function(){return this._getDiShi(this._p.lunar.getMonthZhiIndexExact());},
        getMonthXun:function(){return this._p.lunar.getMonthXunExact()},
        getMonthXunKong:function(){return this._p.lunar.getMonthXunKongExact()},
        getDay:function(){return 2===this._p.sect?this._p.lunar.getDayInGanZhiExact2():this._p.lunar.getDayInGanZhiExact();},
        getDayGan:function(){return 2===this._p.sect?this._p.lunar.getDayGanExact2():this._p.lunar.getDayGanExact();},
        getDayZhi:function(){return 2===this._p.sect?this._p.lunar.getDayZhiExact2():this._p.lunar.getDayZhiExact();},
        getDayHideGan:function(){return LunarUtil.ZHI_HIDE_GAN[this.getDayZhi()];},
        getDayWuXing:function(){return LunarUtil.WU_XING_GAN[this.getDayGan()]+LunarUtil.WU_XING_ZHI[this.getDayZhi()];},
        getDayNaYin:function(){return LunarUtil.NAYIN[this.getDay()];},
        getDayShiShenGan:function(){return '日主';},
        getDayShiShenZhi:function(){
          var dayGan = this.getDayGan();
          var hideGan = LunarUtil.ZHI_HIDE_GAN[this.getDayZhi()];
          var l = [];
          for(var i=0,j=hideGan.length;i<j;i++){
            l.push(LunarUtil.SHI_SHEN[dayGan+hideGan[i]]);
          }
          return l;
        },
        getDayDiShi:function(){return this._getDiShi(this.getDayZhiIndex());},
        getDayXun:function(){return 2===this._p.sect?this._p.lunar.getDayXunExact2():this._p.lunar.getDayXunExact()},
        getDayXunKong:function(){return 2===this._p.sect?this._p.lunar.getDayXunKongExact2():this._p.lunar.getDayXunKongExact()},
        getTime:function(){return this._p.lunar.getTimeInGanZhi();},
        getTimeGan:function(){return this._p.lunar.getTimeGan();},
        getTimeZhi:function(){return this._p.lunar.getTimeZhi();},
        getTimeHideGan:function(){return LunarUtil.ZHI_HIDE_GAN[this.getTimeZhi()];},
        getTimeWuXing:function(){return LunarUtil.WU_XING_GAN[this.getTimeGan()]+LunarUtil.WU_XING_ZHI[this.getTimeZhi()];},
        getTimeNaYin:function(){return LunarUtil.NAYIN[this.getTime()];},
        getTimeShiShenGan:function(){return LunarUtil.SHI_SHEN[this.getDayGan()+this.getTimeGan()];},
        getTimeShiShenZhi:function(){
          var dayGan = this.getDayGan();
          var hideGan = LunarUtil.ZHI_HIDE_GAN[this.getTimeZhi()];
          var l = [];
          for(var i=0,j=hideGan.length;i<j;i++){
            l.push(LunarUtil.SHI_SHEN[dayGan+hideGan[i]]);
          }
          return l;
        },
        getTimeDiShi:function(){return this._getDiShi(this._p.lunar.getTimeZhiIndex());},
        getTimeXun:function(){return this._p.lunar.getTimeXun();},
        getTimeXunKong:function(){return this._p.lunar.getTimeXunKong();},
        getTaiYuan:function(){
          var ganIndex = this._p.lunar.getMonthGanIndexExact() + 1;
          if(ganIndex>=10){
            ganIndex -= 10;
          }
          var zhiIndex = this._p.lunar.getMonthZhiIndexExact() + 3;
          if(zhiIndex>=12){
            zhiIndex -= 12;
          }
          return LunarUtil.GAN[ganIndex+1]+LunarUtil.ZHI[zhiIndex+1];
        },
        getTaiYuanNaYin:function(){return LunarUtil.NAYIN[this.getTaiYuan()];},
        getTaiXi:function(){
          var lunar = this._p.lunar;
          var ganIndex = (2 === this._p.sect) ? lunar.getDayGanIndexExact2() : lunar.getDayGanIndexExact();
          var zhiIndex = (2 === this._p.sect) ? lunar.getDayZhiIndexExact2() : lunar.getDayZhiIndexExact();
          return LunarUtil.HE_GAN_5[ganIndex]+LunarUtil.HE_ZHI_6[zhiIndex];
        },
        getTaiXiNaYin:function(){return LunarUtil.NAYIN[this.getTaiXi()];},
        getMingGong:function(){
          var monthZhiIndex = LunarUtil.index(this.getMonthZhi(), LunarUtil.MONTH_ZHI, 0);
          var timeZhiIndex = LunarUtil.index(this.getTimeZhi(), LunarUtil.MONTH_ZHI, 0);
          var offset = monthZhiIndex + timeZhiIndex;
          offset = (offset >= 14 ? 26 : 14) - offset;
          var ganIndex = (this._p.lunar.getYearGanIndexExact() + 1) * 2 + offset;
          while (ganIndex > 10) {
            ganIndex -= 10;
          }
          return LunarUtil.GAN[ganIndex] + LunarUtil.MONTH_ZHI[offset];
        },
        getMingGongNaYin:function(){return LunarUtil.NAYIN[this.getMingGong()];},
        getShenGong:function(){
          var monthZhiIndex = LunarUtil.index(this.getMonthZhi(), LunarUtil.MONTH_ZHI, 0);
          var timeZhiIndex = LunarUtil.index(this.getTimeZhi(), LunarUtil.ZHI, 0);
          var offset = monthZhiIndex + timeZhiIndex;
          if (offset > 12) {
            offset -= 12;
          }
          var ganIndex = (this._p.lunar.getYearGanIndexExact() + 1) * 2 + offset;
          while (ganIndex > 10) {
            ganIndex -= 10;
          }
          return LunarUtil.GAN[ganIndex] + LunarUtil.MONTH_ZHI[offset];
        },
        getShenGongNaYin:function(){return LunarUtil.NAYIN[this.getShenGong()];},
        getLunar:function(){return this._p.lunar;},
        getYun:function(gender, sect){
          sect *= 1;
          sect = (2 === sect) ? sect : 1;
          var lunar = this.getLunar();
          var yang = 0 === lunar.getYearGanIndexExact() % 2;
          var man = 1 === gender;
          var forward = (yang && man) || (!yang && !man);
          var start = (function(){
            var prev = lunar.getPrevJie();
            var next = lunar.getNextJie();
            var current = lunar.getSolar();
            var start = forward ? current : prev.getSolar();
            var end = forward ? next.getSolar() : current;

            var year;
            var month;
            var day;
            var hour = 0;

            if (2 === sect) {
              var minutes = end.subtractMinute(start);
              year = Math.floor(minutes / 4320);
              minutes -= year * 4320;
              month = Math.floor(minutes / 360);
              minutes -= month * 360;
              day = Math.floor(minutes / 12);
              minutes -= day * 12;
              hour = minutes * 2;
            } else {
              var endTimeZhiIndex = (end.getHour() === 23) ? 11 : LunarUtil.getTimeZhiIndex(end.toYmdHms().substring(11, 16));
              var startTimeZhiIndex = (start.getHour() === 23) ? 11 : LunarUtil.getTimeZhiIndex(start.toYmdHms().substring(11, 16));
              // 时辰差
              var hourDiff = endTimeZhiIndex - startTimeZhiIndex;
              // 天数差
              var dayDiff = end.subtract(start);
              if (hourDiff < 0) {
                hourDiff += 12;
                dayDiff--;
              }
              var monthDiff = Math.floor(hourDiff * 10 / 30);
              month = dayDiff * 4 + monthDiff;
              day = hourDiff * 10 - monthDiff * 30;
              year = Math.floor(month / 12);
              month = month - year * 12;
            }

            return {
              year: year,
              month: month,
              day: day,
              hour: hour
            };
          })();
          var buildLiuYue = function(liuNian, index){
            return {
              _p: {
                index: index,
                liuNian: liuNian
              },
              getIndex:function(){return this._p.index;},
              getMonthInChinese:function(){return LunarUtil.MONTH[this._p.index + 1];},
              getGanZhi:function(){
                var yearGanIndex = LunarUtil.find(this._p.liuNian.getGanZhi(), LunarUtil.GAN).index - 1;
                var offset = [2, 4, 6, 8, 0][yearGanIndex % 5];
                var gan = LunarUtil.GAN[(this._p.index + offset) % 10 + 1];
                var zhi = LunarUtil.ZHI[(this._p.index + LunarUtil.BASE_MONTH_ZHI_INDEX) % 12 + 1];
                return gan + zhi;
              },
              getXun:function(){return LunarUtil.getXun(this.getGanZhi());},
              getXunKong:function(){return LunarUtil.getXunKong(this.getGanZhi());}
            };
          };
          var buildLiuNian = function(daYun, index){
            return {
              _p: {
                year: daYun.getStartYear() + index,
                age: daYun.getStartAge() + index,
                index: index,
                daYun: daYun,
                lunar: daYun.getLunar()
              },
              getYear: function(){return this._p.year;},
              getAge: function(){return this._p.age;},
              getIndex: function(){return this._p.index;},
              getLunar: function(){return this._p.lunar;},
              getGanZhi: function(){
                var offset = LunarUtil.getJiaZiIndex(this._p.lunar.getJieQiTable()[I18n.getMessage('jq.liChun')].getLunar().getYearInGanZhiExact()) + this._p.index;
                if (this._p.daYun.getIndex() > 0) {
                  offset += this._p.daYun.getStartAge() - 1;
                }
                offset %= LunarUtil.JIA_ZI.length;
                return LunarUtil.JIA_ZI[offset];
              },
              getXun:function(){return LunarUtil.getXun(this.getGanZhi());},
              getXunKong:function(){return LunarUtil.getXunKong(this.getGanZhi());},
              getLiuYue: function(){
                var l = [];
                for (var i = 0; i < 12; i++) {
                  l.push(buildLiuYue(this,i));
                }
                return l;
              }
            };
          };
          var buildXiaoYun = function(daYun, index, forward){
            return {
              _p: {
                year: daYun.getStartYear() + index,
                age: daYun.getStartAge() + index,
                index: index,
                daYun: daYun,
                forward: forward,
                lunar: daYun.getLunar()
              },
              getYear: function(){return this._p.year;},
              getAge: function(){return this._p.age;},
              getIndex: function(){return this._p.index;},
              getGanZhi: function(){
                var offset = LunarUtil.getJiaZiIndex(this._p.lunar.getTimeInGanZhi());
                var add = this._p.index + 1;
                if (this._p.daYun.getIndex() > 0) {
                  add += this._p.daYun.getStartAge() - 1;
                }
                offset += this._p.forward ? add : -add;
                var size = LunarUtil.JIA_ZI.length;
                while (offset < 0) {
                  offset += size;
                }
                offset %= size;
                return LunarUtil.JIA_ZI[offset];
              },
              getXun:function(){return LunarUtil.getXun(this.getGanZhi());},
              getXunKong:function(){return LunarUtil.getXunKong(this.getGanZhi());}
            };
          };
          var buildDaYun = function(yun, index){
            var birthYear = yun.getLunar().getSolar().getYear();
            var year = yun.getStartSolar().getYear();
            var startYear;
            var startAge;
            var endYear;
            var endAge;
            if (index < 1) {
              startYear = birthYear;
              startAge = 1;
              endYear = year - 1;
              endAge = year - birthYear;
            } else {
              var add = (index - 1) * 10;
              startYear = year + add;
              startAge = startYear - birthYear + 1;
              endYear = startYear + 9;
              endAge = startAge + 9;
            }
            return {
              _p: {
                startYear: startYear,
                endYear: endYear,
                startAge: startAge,
                endAge: endAge,
                index: index,
                yun: yun,
                lunar: yun.getLunar()
              },
              getStartYear: function(){return this._p.startYear;},
              getEndYear: function(){return this._p.endYear;},
              getStartAge: function(){return this._p.startAge;},
              getEndAge: function(){return this._p.endAge;},
              getIndex: function(){return this._p.index;},
              getLunar: function(){return this._p.lunar;},
              getGanZhi: function(){
                if (this._p.index < 1) {
                  return '';
                }
                var offset = LunarUtil.getJiaZiIndex(this._p.lunar.getMonthInGanZhiExact());
                offset += this._p.yun.isForward() ? this._p.index : -this._p.index;
                var size = LunarUtil.JIA_ZI.length;
                if (offset >= size) {
                  offset -= size;
                }
                if (offset < 0) {
                  offset += size;
                }
                return LunarUtil.JIA_ZI[offset];
              },
              getXun:function(){return LunarUtil.getXun(this.getGanZhi());},
              getXunKong:function(){return LunarUtil.getXunKong(this.getGanZhi());},
              getLiuNian: function(n){
                if (!n) {
                  n = 10;
                }
                if (this._p.index < 1) {
                  n = this._p.endYear-this._p.startYear+1;
                }
                var l = [];
                for (var i = 0; i < n; i++) {
                  l.push(buildLiuNian(this,i));
                }
                return l;
              },
              getXiaoYun: function(n){
                if (!n) {
                  n = 10;
                }
                if (this._p.index < 1) {
                  n = this._p.endYear-this._p.startYear+1;
                }
                var l = [];
                for (var i = 0; i < n; i++) {
                  l.push(buildXiaoYun(this,i,this._p.yun.isForward()));
                }
                return l;
              }
            };
          };
          return {
            _p: {
              gender: gender,
              startYear: start.year,
              startMonth: start.month,
              startDay: start.day,
              startHour: start.hour,
              forward: forward,
              lunar: lunar
            },
            getGender: function(){return this._p.gender;},
            getStartYear: function(){return this._p.startYear;},
            getStartMonth: function(){return this._p.startMonth;},
            getStartDay: function(){return this._p.startDay;},
            getStartHour: function(){return this._p.startHour;},
            isForward: function(){return this._p.forward;},
            getLunar: function(){return this._p.lunar;},
            getStartSolar: function(){
              var solar = this._p.lunar.getSolar();
              solar = solar.nextYear(this._p.startYear);
              solar = solar.nextMonth(this._p.startMonth);
              solar = solar.next(this._p.startDay);
              return solar.nextHour(this._p.startHour);
            },
            getDaYun: function(n){
              if (!n) {
                n = 10;
              }
              var l = [];
              for (var i = 0; i < n; i++) {
                l.push(buildDaYun(this,i));
              }
              return l;
            }
          };
        },
        toString:function(){return this.getYear()+' '+this.getMonth()+' '+this.getDay()+' '+this.getTime();}
      };
    };
    return {
      fromLunar:function(lunar){return _fromLunar(lunar);}
    };
  })();
  var LunarTime = (function(){
    var _fromYmdHms=function(lunarYear,lunarMonth,lunarDay,hour,minute,second){
      var lunar=Lunar.fromYmdHms(lunarYear,lunarMonth,lunarDay,hour,minute,second);
      var zhiIndex=LunarUtil.getTimeZhiIndex([(hour<10?'0':'')+hour,(minute<10?'0':'')+minute].join(':'));
      var ganIndex = (lunar.getDayGanIndexExact() % 5 * 2 + zhiIndex) % 10;
      return {
        _p:{
          ganIndex:ganIndex,
          zhiIndex:zhiIndex,
          lunar:lunar
        },
        getGanIndex:function(){return this._p.ganIndex;},
        getZhiIndex:function(){return this._p.zhiIndex;},
        getGan:function(){return LunarUtil.GAN[this._p.ganIndex+1];},
        getZhi:function(){return LunarUtil.ZHI[this._p.zhiIndex+1];},
        getGanZhi:function(){return this.getGan()+this.getZhi();},
        getShengXiao:function(){return LunarUtil.SHENGXIAO[this._p.zhiIndex+1];},
        getPositionXi:function(){return LunarUtil.POSITION_XI[this._p.ganIndex + 1];},
        getPositionXiDesc:function(){return LunarUtil.POSITION_DESC[this.getPositionXi()];},
        getPositionYangGui:function(){return LunarUtil.POSITION_YANG_GUI[this._p.ganIndex + 1];},
        getPositionYangGuiDesc:function(){return LunarUtil.POSITION_DESC[this.getPositionYangGui()];},
        getPositionYinGui:function(){return LunarUtil.POSITION_YIN_GUI[this._p.ganIndex + 1];},
        getPositionYinGuiDesc:function(){return LunarUtil.POSITION_DESC[this.getPositionYinGui()];},
        getPositionFu:function(sect){return (1===sect?LunarUtil.POSITION_FU:LunarUtil.POSITION_FU_2)[this._p.ganIndex + 1];},
        getPositionFuDesc:function(sect){return LunarUtil.POSITION_DESC[this.getPositionFu(sect)];},
        getPositionCai:function(){return LunarUtil.POSITION_CAI[this._p.ganIndex + 1];},
        getPositionCaiDesc:function(){return LunarUtil.POSITION_DESC[this.getPositionCai()];},
        getNaYin:function(){return LunarUtil.NAYIN[this.getGanZhi()];},
        getTianShen:function(){
          return LunarUtil.TIAN_SHEN[(this._p.zhiIndex + LunarUtil.ZHI_TIAN_SHEN_OFFSET[this._p.lunar.getDayZhiExact()]) % 12 + 1];
        },
        getTianShenType:function(){return LunarUtil.TIAN_SHEN_TYPE[this.getTianShen()];},
        getTianShenLuck:function(){return LunarUtil.TIAN_SHEN_TYPE_LUCK[this.getTianShenType()];},
        getChong:function(){return LunarUtil.CHONG[this._p.zhiIndex];},
        getSha:function(){return LunarUtil.SHA[this.getZhi()];},
        getChongShengXiao:function(){
          var chong = this.getChong();
          for (var i = 0, j = LunarUtil.ZHI.length; i < j; i++) {
            if (LunarUtil.ZHI[i]===chong) {
              return LunarUtil.SHENGXIAO[i];
            }
          }
          return '';
        },
        getChongDesc:function(){return '(' + this.getChongGan() + this.getChong() + ')' + this.getChongShengXiao();},
        getChongGan:function(){return LunarUtil.CHONG_GAN[this._p.ganIndex];},
        getChongGanTie:function(){return LunarUtil.CHONG_GAN_TIE[this._p.ganIndex];},
        getYi:function(){return LunarUtil.getTimeYi(this._p.lunar.getDayInGanZhiExact(), this.getGanZhi());},
        getJi:function(){return LunarUtil.getTimeJi(this._p.lunar.getDayInGanZhiExact(), this.getGanZhi());},
        getNineStar:function(){
          var solarYmd = this._p.lunar.getSolar().toYmd();
          var jieQi = this._p.lunar.getJieQiTable();
          var asc = false;
          if (solarYmd>=jieQi[I18n.getMessage('jq.dongZhi')].toYmd() && solarYmd<jieQi[I18n.getMessage('jq.xiaZhi')].toYmd()) {
            asc = true;
          }
          var offset = asc ? [0, 3, 6] : [8, 5, 2];
          var start = offset[this._p.lunar.getDayZhiIndex() % 3];
          var index = asc ? (start + this._p.zhiIndex) : (start + 9 - this._p.zhiIndex);
          return NineStar.fromIndex(index % 9);
        },
        getXun:function(){return LunarUtil.getXun(this.getGanZhi());},
        getXunKong:function(){return LunarUtil.getXunKong(this.getGanZhi());},
        getMinHm:function(){
          var hour = this._p.lunar.getHour();
          if(hour <1){
            return '00:00';
          }else if(hour > 22){
            return '23:00';
          }
          if(hour%2===0){
            hour-=1;
          }
          return (hour<10?'0':'')+hour+':00';
        },
        getMaxHm:function(){
          var hour = this._p.lunar.getHour();
          if (hour <1){
            return '00:59';
          } else if (hour > 22) {
            return '23:59';
          }
          if(hour%2!==0){
            hour+=1;
          }
          return (hour<10?'0':'')+hour+':59';
        },
        toString:function(){return this.getGanZhi();}
      };
    };
    return {
      fromYmdHms:function(lunarYear,lunarMonth,lunarDay,hour,minute,second){return _fromYmdHms(lunarYear,lunarMonth,lunarDay,hour,minute,second);}
    };
  })();
  var FotoUtil = (function(){
    var XIU_OFFSET = [11, 13, 15, 17, 19, 21, 24, 0, 2, 4, 7, 9];
    var _f=function(name,result,everyMonth,remark){
      return {
        _p:{
          name:name,
          result:result?result:'',
          everyMonth:!!everyMonth,
          remark:remark?remark:''
        },
        getName:function(){return this._p.name;},
        getResult:function(){return this._p.result;},
        isEveryMonth:function(){return this._p.everyMonth;},
        getRemark:function(){return this._p.remark;},
        toString:function(){return this._p.name;},
        toFullString:function(){
          var l = [this._p.name];
          if(this._p.result) {
            l.push(this._p.result);
          }
          if(this._p.remark) {
            l.push(this._p.remark);
          }
          return l.join(' ');
        }
      };
    };
    var _getXiu=function(m,d){
      return FotoUtil.XIU_27[(XIU_OFFSET[Math.abs(m)-1] + d - 1) % FotoUtil.XIU_27.length];
    };
    var dj='犯者夺纪';
    var js='犯者减寿';
    var ss='犯者损寿';
    var xl='犯者削禄夺纪';
    var jw='犯者三年内夫妇俱亡';
    var _y=_f('杨公忌');
    var _t=_f('四天王巡行', '', true);
    var _d=_f('斗降', dj, true);
    var _s=_f('月朔', dj, true);
    var _w=_f('月望', dj, true);
    var _h=_f('月晦', js, true);
    var _l=_f('雷斋日', js, true);
    var _j=_f('九毒日', '犯者夭亡，奇祸不测');
    var _r=_f('人神在阴', '犯者得病', true, '宜先一日即戒');
    var _m=_f('司命奏事', js, true, '如月小，即戒廿九');
    var _hh=_f('月晦', js, true, '如月小，即戒廿九');
    return {
      XIU_27:[
        '{xx.jiao}',
        '{xx.kang}',
        '{xx.di}',
        '{xx.fang}',
        '{xx.xin}',
        '{xx.tail}',
        '{xx.ji}',
        '{xx.dou}',
        '{xx.nv}',
        '{xx.xu}',
        '{xx.wei}',
        '{xx.shi}',
        '{xx.qiang}',
        '{xx.kui}',
        '{xx.lou}',
        '{xx.vei}',
        '{xx.mao}',
        '{xx.bi}',
        '{xx.zi}',
        '{xx.can}',
        '{xx.jing}',
        '{xx.gui}',
        '{xx.liu}',
        '{xx.xing}',
        '{xx.zhang}',
        '{xx.yi}',
        '{xx.zhen}'
      ],
      DAY_ZHAI_GUAN_YIN:['1-8','2-7','2-9','2-19','3-3','3-6','3-13','4-22','5-3','5-17','6-16','6-18','6-19','6-23','7-13','8-16','9-19','9-23','10-2','11-19','11-24','12-25'],
      FESTIVAL:{
        '1-1': [_f('天腊，玉帝校世人神气禄命', xl), _s],
        '1-3': [_f('万神都会', dj), _d],
        '1-5': [_f('五虚忌')],
        '1-6': [_f('六耗忌'), _l],
        '1-7': [_f('上会日', ss)],
        '1-8': [_f('五殿阎罗天子诞', dj), _t],
        '1-9': [_f('玉皇上帝诞', dj)],
        '1-13': [_y],
        '1-14': [_f('三元降', js), _t],
        '1-15': [_f('三元降', js), _f('上元神会', dj), _w, _t],
        '1-16': [_f('三元降', js)],
        '1-19': [_f('长春真人诞')],
        '1-23': [_f('三尸神奏事'), _t],
        '1-25': [_h, _f('天地仓开日', '犯者损寿，子带疾')],
        '1-27': [_d],
        '1-28': [_r],
        '1-29': [_t],
        '1-30': [_hh, _m, _t],
        '2-1': [_f('一殿秦广王诞', dj), _s],
        '2-2': [_f('万神都会', dj), _f('福德土地正神诞', '犯者得祸')],
        '2-3': [_f('文昌帝君诞', xl), _d],
        '2-6': [_f('东华帝君诞'), _l],
        '2-8': [_f('释迦牟尼佛出家', dj), _f('三殿宋帝王诞', dj), _f('张大帝诞', dj), _t],
        '2-11': [_y],
        '2-14': [_t],
        '2-15': [_f('释迦牟尼佛涅槃', xl), _f('太上老君诞', xl), _f('月望', xl, true), _t],
        '2-17': [_f('东方杜将军诞')],
        '2-18': [_f('四殿五官王诞', xl), _f('至圣先师孔子讳辰', xl)],
        '2-19': [_f('观音大士诞', dj)],
        '2-21': [_f('普贤菩萨诞')],
        '2-23': [_t],
        '2-25': [_h],
        '2-27': [_d],
        '2-28': [_r],
        '2-29': [_t],
        '2-30': [_hh, _m, _t],
        '3-1': [_f('二殿楚江王诞', dj), _s],
        '3-3': [_f('玄天上帝诞', dj), _d],
        '3-6': [_l],
        '3-8': [_f('六殿卞城王诞', dj), _t],
        '3-9': [_f('牛鬼神出', '犯者产恶胎'), _y],
        '3-12': [_f('中央五道诞')],
        '3-14': [_t],
        '3-15': [_f('昊天上帝诞', dj), _f('玄坛诞', dj), _w, _t],
        '3-16': [_f('准提菩萨诞', dj)],
        '3-19': [_f('中岳大帝诞'), _f('后土娘娘诞'), _f('三茅降')],
        '3-20': [_f('天地仓开日', ss), _f('子孙娘娘诞')],
        '3-23': [_t],
        '3-25': [_h],
        '3-27': [_f('七殿泰山王诞'), _d],
        '3-28': [_r, _f('苍颉至圣先师诞', xl), _f('东岳大帝诞')],
        '3-29': [_t],
        '3-30': [_hh, _m, _t],
        '4-1': [_f('八殿都市王诞', dj), _s],
        '4-3': [_d],
        '4-4': [_f('万神善会', '犯者失瘼夭胎'), _f('文殊菩萨诞')],
        '4-6': [_l],
        '4-7': [_f('南斗、北斗、西斗同降', js), _y],
        '4-8': [_f('释迦牟尼佛诞', dj), _f('万神善会', '犯者失瘼夭胎'), _f('善恶童子降', '犯者血死'), _f('九殿平等王诞'), _t],
        '4-14': [_f('纯阳祖师诞', js), _t],
        '4-15': [_w, _f('钟离祖师诞'),  _t],
        '4-16': [_f('天地仓开日', ss)],
        '4-17': [_f('十殿转轮王诞', dj)],
        '4-18': [_f('天地仓开日', ss), _f('紫徽大帝诞', ss)],
        '4-20': [_f('眼光圣母诞')],
        '4-23': [_t],
        '4-25': [_h],
        '4-27': [_d],
        '4-28': [_r],
        '4-29': [_t],
        '4-30': [_hh, _m, _t],
        '5-1': [_f('南极长生大帝诞', dj), _s],
        '5-3': [_d],
        '5-5': [_f('地腊', xl), _f('五帝校定生人官爵', xl), _j, _y],
        '5-6': [_j, _l],
        '5-7': [_j],
        '5-8': [_f('南方五道诞'), _t],
        '5-11': [_f('天地仓开日', ss),_f('天下都城隍诞')],
        '5-12': [_f('炳灵公诞')],
        '5-13': [_f('关圣降', xl)],
        '5-14': [_f('夜子时为天地交泰', jw), _t],
        '5-15': [_w, _j, _t],
        '5-16': [_f('九毒日', jw), _f('天地元气造化万物之辰', jw)],
        '5-17': [_j],
        '5-18': [_f('张天师诞')],
        '5-22': [_f('孝娥神诞', dj)],
        '5-23': [_t],
        '5-25': [_j, _h],
        '5-26': [_j],
        '5-27': [_j, _d],
        '5-28': [_r],
        '5-29': [_t],
        '5-30': [_hh, _m, _t],
        '6-1': [_s],
        '6-3': [_f('韦驮菩萨圣诞'), _d, _y],
        '6-5': [_f('南赡部洲转大轮', ss)],
        '6-6': [_f('天地仓开日', ss), _l],
        '6-8': [_t],
        '6-10': [_f('金粟如来诞')],
        '6-14': [_t],
        '6-15': [_w, _t],
        '6-19': [_f('观世音菩萨成道', dj)],
        '6-23': [_f('南方火神诞', '犯者遭回禄'), _t],
        '6-24': [_f('雷祖诞', xl), _f('关帝诞', xl)],
        '6-25': [_h],
        '6-27': [_d],
        '6-28': [_r],
        '6-29': [_t],
        '6-30': [_hh, _m, _t],
        '7-1': [_s, _y],
        '7-3': [_d],
        '7-5': [_f('中会日', ss, false, '一作初七')],
        '7-6': [_l],
        '7-7': [_f('道德腊', xl), _f('五帝校生人善恶', xl), _f('魁星诞', xl)],
        '7-8': [_t],
        '7-10': [_f('阴毒日', '', false, '大忌')],
        '7-12': [_f('长真谭真人诞')],
        '7-13': [_f('大势至菩萨诞', js)],
        '7-14': [_f('三元降', js), _t],
        '7-15': [_w, _f('三元降', dj),_f('地官校籍', dj), _t],
        '7-16': [_f('三元降', js)],
        '7-18': [_f('西王母诞', dj)],
        '7-19': [_f('太岁诞', dj)],
        '7-22': [_f('增福财神诞', xl)],
        '7-23': [_t],
        '7-25': [_h],
        '7-27': [_d],
        '7-28': [_r],
        '7-29': [_y, _t],
        '7-30': [_f('地藏菩萨诞', dj), _hh, _m, _t],
        '8-1': [_s, _f('许真君诞')],
        '8-3': [_d, _f('北斗诞', xl), _f('司命灶君诞', '犯者遭回禄')],
        '8-5': [_f('雷声大帝诞', dj)],
        '8-6': [_l],
        '8-8': [_t],
        '8-10': [_f('北斗大帝诞')],
        '8-12': [_f('西方五道诞')],
        '8-14': [_t],
        '8-15': [_w, _f('太明朝元', '犯者暴亡', false, '宜焚香守夜'), _t],
        '8-16': [_f('天曹掠刷真君降', '犯者贫夭')],
        '8-18': [_f('天人兴福之辰', '', false, '宜斋戒，存想吉事')],
        '8-23': [_f('汉恒候张显王诞'), _t],
        '8-24': [_f('灶君夫人诞')],
        '8-25': [_h],
        '8-27': [_d, _f('至圣先师孔子诞', xl), _y],
        '8-28': [_r, _f('四天会事')],
        '8-29': [_t],
        '8-30': [_f('诸神考校', '犯者夺算'), _hh, _m, _t],
        '9-1': [_s, _f('南斗诞', xl), _f('北斗九星降世', dj, false, '此九日俱宜斋戒')],
        '9-3': [_d, _f('五瘟神诞')],
        '9-6': [_l],
        '9-8': [_t],
        '9-9': [_f('斗母诞', xl), _f('酆都大帝诞'), _f('玄天上帝飞升')],
        '9-10': [_f('斗母降', dj)],
        '9-11': [_f('宜戒')],
        '9-13': [_f('孟婆尊神诞')],
        '9-14': [_t],
        '9-15': [_w, _t],
        '9-17': [_f('金龙四大王诞', '犯者遭水厄')],
        '9-19': [_f('日宫月宫会合', js), _f('观世音菩萨诞', js)],
        '9-23': [_t],
        '9-25': [_h, _y],
        '9-27': [_d],
        '9-28': [_r],
        '9-29': [_t],
        '9-30': [_f('药师琉璃光佛诞', '犯者危疾'), _hh, _m, _t],
        '10-1': [_s, _f('民岁腊', dj), _f('四天王降', '犯者一年内死')],
        '10-3': [_d, _f('三茅诞')],
        '10-5': [_f('下会日', js), _f('达摩祖师诞', js)],
        '10-6': [_l, _f('天曹考察', dj)],
        '10-8': [_f('佛涅槃日', '', false, '大忌色欲'), _t],
        '10-10': [_f('四天王降', '犯者一年内死')],
        '10-11': [_f('宜戒')],
        '10-14': [_f('三元降', js), _t],
        '10-15': [_w, _f('三元降', dj), _f('下元水府校籍', dj), _t],
        '10-16': [_f('三元降', js), _t],
        '10-23': [_y, _t],
        '10-25': [_h],
        '10-27': [_d, _f('北极紫徽大帝降')],
        '10-28': [_r],
        '10-29': [_t],
        '10-30': [_hh, _m, _t],
        '11-1': [_s],
        '11-3': [_d],
        '11-4': [_f('至圣先师孔子诞', xl)],
        '11-6': [_f('西岳大帝诞')],
        '11-8': [_t],
        '11-11': [_f('天地仓开日', dj), _f('太乙救苦天尊诞', dj)],
        '11-14': [_t],
        '11-15': [_f('月望', '上半夜犯男死 下半夜犯女死'), _f('四天王巡行', '上半夜犯男死 下半夜犯女死')],
        '11-17': [_f('阿弥陀佛诞')],
        '11-19': [_f('太阳日宫诞', '犯者得奇祸')],
        '11-21': [_y],
        '11-23': [_f('张仙诞', '犯者绝嗣'), _t],
        '11-25': [_f('掠刷大夫降', '犯者遭大凶'), _h],
        '11-26': [_f('北方五道诞')],
        '11-27': [_d],
        '11-28': [_r],
        '11-29': [_t],
        '11-30': [_hh, _m, _t],
        '12-1': [_s],
        '12-3': [_d],
        '12-6': [_f('天地仓开日', js), _l],
        '12-7': [_f('掠刷大夫降', '犯者得恶疾')],
        '12-8': [_f('王侯腊', dj), _f('释迦如来成佛之辰'), _t, _f('初旬内戊日，亦名王侯腊', dj)],
        '12-12': [_f('太素三元君朝真')],
        '12-14': [_t],
        '12-15': [_w, _t],
        '12-16': [_f('南岳大帝诞')],
        '12-19': [_y],
        '12-20': [_f('天地交道', '犯者促寿')],
        '12-21': [_f('天猷上帝诞')],
        '12-23': [_f('五岳诞降'), _t],
        '12-24': [_f('司今朝天奏人善恶', '犯者得大祸')],
        '12-25': [_f('三清玉帝同降，考察善恶', '犯者得奇祸'), _h],
        '12-27': [_d],
        '12-28': [_r],
        '12-29': [_f('华严菩萨诞'), _t],
        '12-30': [_f('诸神下降，察访善恶', '犯者男女俱亡')]
      },
      OTHER_FESTIVAL:{
        '1-1': ['弥勒菩萨圣诞'],
        '1-6': ['定光佛圣诞'],
        '2-8': ['释迦牟尼佛出家'],
        '2-15': ['释迦牟尼佛涅槃'],
        '2-19': ['观世音菩萨圣诞'],
        '2-21': ['普贤菩萨圣诞'],
        '3-16': ['准提菩萨圣诞'],
        '4-4': ['文殊菩萨圣诞'],
        '4-8': ['释迦牟尼佛圣诞'],
        '4-15': ['佛吉祥日'],
        '4-28': ['药王菩萨圣诞'],
        '5-13': ['伽蓝菩萨圣诞'],
        '6-3': ['韦驮菩萨圣诞'],
        '6-19': ['观音菩萨成道'],
        '7-13': ['大势至菩萨圣诞'],
        '7-15': ['佛欢喜日'],
        '7-24': ['龙树菩萨圣诞'],
        '7-30': ['地藏菩萨圣诞'],
        '8-15': ['月光菩萨圣诞'],
        '8-22': ['燃灯佛圣诞'],
        '9-9': ['摩利支天菩萨圣诞'],
        '9-19': ['观世音菩萨出家'],
        '9-30': ['药师琉璃光佛圣诞'],
        '10-5': ['达摩祖师圣诞'],
        '10-20': ['文殊菩萨出家'],
        '11-17': ['阿弥陀佛圣诞'],
        '11-19': ['日光菩萨圣诞'],
        '12-8': ['释迦牟尼佛成道'],
        '12-23': ['监斋菩萨圣诞'],
        '12-29': ['华严菩萨圣诞']
      },
      getXiu:function(m,d){return _getXiu(m,d);}
    }
  })();
  var Foto = (function(){
    var _fromYmdHms=function(y,m,d,hour,minute,second){
      return _fromLunar(Lunar.fromYmdHms(y+Foto.DEAD_YEAR-1,m,d,hour,minute,second));
    };
    var _fromLunar=function(lunar){
      return {
        _p: {
          lunar: lunar
        },
        getLunar:function(){return this._p.lunar;},
        getYear:function(){
          var sy = this._p.lunar.getSolar().getYear();
          var y = sy-Foto.DEAD_YEAR;
          if(sy===this._p.lunar.getYear()){
            y++;
          }
          return y;
        },
        getMonth:function(){return this._p.lunar.getMonth();},
        getDay:function(){return this._p.lunar.getDay();},
        getYearInChinese:function(){
          var y = this.getYear()+'';
          var s = '';
          var zero = '0'.charCodeAt(0);
          for(var i=0,j=y.length;i<j;i++){
            s+=LunarUtil.NUMBER[y.charCodeAt(i)-zero];
          }
          return s;
        },
        getMonthInChinese:function(){return this._p.lunar.getMonthInChinese();},
        getDayInChinese:function(){return this._p.lunar.getDayInChinese();},
        getFestivals:function(){
          var l = FotoUtil.FESTIVAL[this.getMonth()+'-'+this.getDay()];
          return l?l:[];
        },
        getOtherFestivals:function(){
          var l=[];
          var fs=FotoUtil.OTHER_FESTIVAL[this.getMonth()+'-'+this.getDay()];
          if(fs){
            l=l.concat(fs);
          }
          return l;
        },
        isMonthZhai:function(){
          var m = this.getMonth();
          return 1===m||5===m||9===m;
        },
        isDayYangGong:function(){
          var l = this.getFestivals();
          for(var i=0,j=l.length;i<j;i++){
            if('杨公忌'===l[i].getName()){
              return true;
            }
          }
          return false;
        },
        isDayZhaiShuoWang:function(){
          var d = this.getDay();
          return 1===d||15===d;
        },
        isDayZhaiSix:function(){
          var d = this.getDay();
          if(8===d||14===d||15===d||23===d||29===d||30===d){
            return true;
          }else if(28===d){
            var m = LunarMonth.fromYm(this._p.lunar.getYear(), this.getMonth());
            if(30!==m.getDayCount()){
              return true;
            }
          }
          return false;
        },
        isDayZhaiTen:function() {
          var d = this.getDay();
          return 1===d||8===d||14===d||15===d||18===d||23===d||24===d||28===d||29===d||30===d;
        },
        isDayZhaiGuanYin:function() {
          var k = this.getMonth()+'-'+this.getDay();
          for(var i=0,j=FotoUtil.DAY_ZHAI_GUAN_YIN.length;i<j;i++){
            if(k===FotoUtil.DAY_ZHAI_GUAN_YIN[i]){
              return true;
            }
          }
          return false;
        },
        getXiu:function(){
          return FotoUtil.getXiu(this.getMonth(), this.getDay());
        },
        getXiuLuck:function(){
          return LunarUtil.XIU_LUCK[this.getXiu()];
        },
        getXiuSong:function(){
          return LunarUtil.XIU_SONG[this.getXiu()];
        },
        getZheng:function(){
          return LunarUtil.ZHENG[this.getXiu()];
        },
        getAnimal:function(){
          return LunarUtil.ANIMAL[this.getXiu()];
        },
        getGong:function(){
          return LunarUtil.GONG[this.getXiu()];
        },
        getShou:function(){
          return LunarUtil.SHOU[this.getGong()];
        },
        toString:function(){
          return this.getYearInChinese()+'年'+this.getMonthInChinese()+'月'+this.getDayInChinese();
        },
        toFullString:function(){
          var s = this.toString();
          var fs = this.getFestivals();
          for(var i=0,j=fs.length;i<j;i++){
            s += ' ('+fs[i]+')';
          }
          return s;
        }
      };
    };
    return {
      DEAD_YEAR:-543,
      fromYmdHms:function(y,m,d,hour,minute,second){return _fromYmdHms(y,m,d,hour,minute,second);},
      fromYmd:function(y,m,d){return _fromYmdHms(y,m,d,0,0,0);},
      fromLunar:function(lunar){return _fromLunar(lunar);}
    };
  })();
  var TaoFestival = (function(){
    var _f=function(name,remark){
      return {
        _p:{
          name:name,
          remark:remark?remark:''
        },
        getName:function(){return this._p.name;},
        getRemark:function(){return this._p.remark;},
        toString:function(){return this._p.name;},
        toFullString:function(){
          var l = [this._p.name];
          if(this._p.remark) {
            l.push('['+this._p.remark+']');
          }
          return l.join('');
        }
      };
    };
    return {
      create:function(name,remark){return _f(name,remark);}
    };
  })();
  var TaoUtil = (function(){
    var _f = TaoFestival.create;
    return {
      SAN_HUI:['1-7','7-7','10-15'],
      SAN_YUAN:['1-15','7-15','10-15'],
      WU_LA:['1-1','5-5','7-7','10-1','12-8'],
      AN_WU:['{dz.wei}', '{dz.xu}', '{dz.chen}', '{dz.yin}', '{dz.wu}', '{dz.zi}', '{dz.you}', '{dz.shen}', '{dz.si}', '{dz.hai}', '{dz.mao}', '{dz.chou}'],
      BA_HUI:{
        '{jz.bingWu}':'天会',
        '{jz.renWu}':'地会',
        '{jz.renZi}':'人会',
        '{jz.gengWu}':'日会',
        '{jz.gengShen}':'月会',
        '{jz.xinYou}':'星辰会',
        '{jz.jiaChen}':'五行会',
        '{jz.jiaXu}':'四时会'
      },
      BA_JIE:{
        '{jq.liChun}':'东北方度仙上圣天尊同梵炁始青天君下降',
        '{jq.chunFen}':'东方玉宝星上天尊同青帝九炁天君下降',
        '{jq.liXia}':'东南方好生度命天尊同梵炁始丹天君下降',
        '{jq.xiaZhi}':'南方玄真万福天尊同赤帝三炁天君下降',
        '{jq.liQiu}':'西南方太灵虚皇天尊同梵炁始素天君下降',
        '{jq.qiuFen}':'西方太妙至极天尊同白帝七炁天君下降',
        '{jq.liDong}':'西北方无量太华天尊同梵炁始玄天君下降',
        '{jq.dongZhi}':'北方玄上玉宸天尊同黑帝五炁天君下降'
      },
      FESTIVAL: {
        '1-1': [_f('天腊之辰', '天腊，此日五帝会于东方九炁青天')],
        '1-3': [_f('郝真人圣诞'), _f('孙真人圣诞')],
        '1-5': [_f('孙祖清静元君诞')],
        '1-7': [_f('举迁赏会', '此日上元赐福，天官同地水二官考校罪福')],
        '1-9': [_f('玉皇上帝圣诞')],
        '1-13': [_f('关圣帝君飞升')],
        '1-15': [_f('上元天官圣诞'), _f('老祖天师圣诞')],
        '1-19': [_f('长春邱真人(邱处机)圣诞')],
        '1-28': [_f('许真君(许逊天师)圣诞')],
        '2-1': [_f('勾陈天皇大帝圣诞'), _f('长春刘真人(刘渊然)圣诞')],
        '2-2': [_f('土地正神诞'), _f('姜太公圣诞')],
        '2-3': [_f('文昌梓潼帝君圣诞')],
        '2-6': [_f('东华帝君圣诞')],
        '2-13': [_f('度人无量葛真君圣诞')],
        '2-15': [_f('太清道德天尊(太上老君)圣诞')],
        '2-19': [_f('慈航真人圣诞')],
        '3-1': [_f('谭祖(谭处端)长真真人圣诞')],
        '3-3': [_f('玄天上帝圣诞')],
        '3-6': [_f('眼光娘娘圣诞')],
        '3-15': [_f('天师张大真人圣诞'), _f('财神赵公元帅圣诞')],
        '3-16': [_f('三茅真君得道之辰'), _f('中岳大帝圣诞')],
        '3-18': [_f('王祖(王处一)玉阳真人圣诞'), _f('后土娘娘圣诞')],
        '3-19': [_f('太阳星君圣诞')],
        '3-20': [_f('子孙娘娘圣诞')],
        '3-23': [_f('天后妈祖圣诞')],
        '3-26': [_f('鬼谷先师诞')],
        '3-28': [_f('东岳大帝圣诞')],
        '4-1': [_f('长生谭真君成道之辰')],
        '4-10': [_f('何仙姑圣诞')],
        '4-14': [_f('吕祖纯阳祖师圣诞')],
        '4-15': [_f('钟离祖师圣诞')],
        '4-18': [_f('北极紫微大帝圣诞'), _f('泰山圣母碧霞元君诞'), _f('华佗神医先师诞')],
        '4-20': [_f('眼光圣母娘娘诞')],
        '4-28': [_f('神农先帝诞')],
        '5-1': [_f('南极长生大帝圣诞')],
        '5-5': [_f('地腊之辰', '地腊，此日五帝会于南方三炁丹天'), _f('南方雷祖圣诞'), _f('地祗温元帅圣诞'), _f('雷霆邓天君圣诞')],
        '5-11': [_f('城隍爷圣诞')],
        '5-13': [_f('关圣帝君降神'), _f('关平太子圣诞')],
        '5-18': [_f('张天师圣诞')],
        '5-20': [_f('马祖丹阳真人圣诞')],
        '5-29': [_f('紫青白祖师圣诞')],
        '6-1': [_f('南斗星君下降')],
        '6-2': [_f('南斗星君下降')],
        '6-3': [_f('南斗星君下降')],
        '6-4': [_f('南斗星君下降')],
        '6-5': [_f('南斗星君下降')],
        '6-6': [_f('南斗星君下降')],
        '6-10': [_f('刘海蟾祖师圣诞')],
        '6-15': [_f('灵官王天君圣诞')],
        '6-19': [_f('慈航(观音)成道日')],
        '6-23': [_f('火神圣诞')],
        '6-24': [_f('南极大帝中方雷祖圣诞'), _f('关圣帝君圣诞')],
        '6-26': [_f('二郎真君圣诞')],
        '7-7': [_f('道德腊之辰', '道德腊，此日五帝会于西方七炁素天'), _f('庆生中会', '此日中元赦罪，地官同天水二官考校罪福')],
        '7-12': [_f('西方雷祖圣诞')],
        '7-15': [_f('中元地官大帝圣诞')],
        '7-18': [_f('王母娘娘圣诞')],
        '7-20': [_f('刘祖(刘处玄)长生真人圣诞')],
        '7-22': [_f('财帛星君文财神增福相公李诡祖圣诞')],
        '7-26': [_f('张三丰祖师圣诞')],
        '8-1': [_f('许真君飞升日')],
        '8-3': [_f('九天司命灶君诞')],
        '8-5': [_f('北方雷祖圣诞')],
        '8-10': [_f('北岳大帝诞辰')],
        '8-15': [_f('太阴星君诞')],
        '9-1': [_f('北斗九皇降世之辰')],
        '9-2': [_f('北斗九皇降世之辰')],
        '9-3': [_f('北斗九皇降世之辰')],
        '9-4': [_f('北斗九皇降世之辰')],
        '9-5': [_f('北斗九皇降世之辰')],
        '9-6': [_f('北斗九皇降世之辰')],
        '9-7': [_f('北斗九皇降世之辰')],
        '9-8': [_f('北斗九皇降世之辰')],
        '9-9': [_f('北斗九皇降世之辰'), _f('斗姥元君圣诞'), _f('重阳帝君圣诞'), _f('玄天上帝飞升'), _f('酆都大帝圣诞')],
        '9-22': [_f('增福财神诞')],
        '9-23': [_f('萨翁真君圣诞')],
        '9-28': [_f('五显灵官马元帅圣诞')],
        '10-1': [_f('民岁腊之辰', '民岁腊，此日五帝会于北方五炁黑天'), _f('东皇大帝圣诞')],
        '10-3': [_f('三茅应化真君圣诞')],
        '10-6': [_f('天曹诸司五岳五帝圣诞')],
        '10-15': [_f('下元水官大帝圣诞'), _f('建生大会', '此日下元解厄，水官同天地二官考校罪福')],
        '10-18': [_f('地母娘娘圣诞')],
        '10-19': [_f('长春邱真君飞升')],
        '10-20': [_f('虚靖天师(即三十代天师弘悟张真人)诞')],
        '11-6': [_f('西岳大帝圣诞')],
        '11-9': [_f('湘子韩祖圣诞')],
        '11-11': [_f('太乙救苦天尊圣诞')],
        '11-26': [_f('北方五道圣诞')],
        '12-8': [_f('王侯腊之辰', '王侯腊，此日五帝会于上方玄都玉京')],
        '12-16': [_f('南岳大帝圣诞'), _f('福德正神诞')],
        '12-20': [_f('鲁班先师圣诞')],
        '12-21': [_f('天猷上帝圣诞')],
        '12-22': [_f('重阳祖师圣诞')],
        '12-23': [_f('祭灶王', '最适宜谢旧年太岁，开启拜新年太岁')],
        '12-25': [_f('玉帝巡天'), _f('天神下降')],
        '12-29': [_f('清静孙真君(孙不二)成道')]
      }
    }
  })();
  var NineStarUtil = (function(){
    return {
      NUMBER:[
        '{n.one}',
        '{n.two}',
        '{n.three}',
        '{n.four}',
        '{n.five}',
        '{n.six}',
        '{n.seven}',
        '{n.eight}',
        '{n.nine}'
      ],
      WU_XING:[
        '{wx.shui}',
        '{wx.tu}',
        '{wx.mu}',
        '{wx.mu}',
        '{wx.tu}',
        '{wx.jin}',
        '{wx.jin}',
        '{wx.tu}',
        '{wx.huo}'
      ],
      POSITION:[
        '{bg.kan}',
        '{bg.kun}',
        '{bg.zhen}',
        '{bg.xun}',
        '{ps.center}',
        '{bg.qian}',
        '{bg.dui}',
        '{bg.gen}',
        '{bg.li}'
      ],
      LUCK_XUAN_KONG:[
        '{s.goodLuck}',
        '{s.badLuck}',
        '{s.badLuck}',
        '{s.goodLuck}',
        '{s.badLuck}',
        '{s.goodLuck}',
        '{s.badLuck}',
        '{s.goodLuck}',
        '{s.goodLuck}'
      ],
      YIN_YANG_QI_MEN:[
        '{s.yang}',
        '{s.yin}',
        '{s.yang}',
        '{s.yang}',
        '{s.yang}',
        '{s.yin}',
        '{s.yin}',
        '{s.yang}',
        '{s.yin}'
      ],
      COLOR:[
        '{s.white}',
        '{s.black}',
        '{s.blue}',
        '{s.green}',
        '{s.yellow}',
        '{s.white}',
        '{s.red}',
        '{s.white}',
        '{s.purple}'
      ]
    }
  })();
  var Tao = (function(){
    var _fromYmdHms=function(y,m,d,hour,minute,second){
      return _fromLunar(Lunar.fromYmdHms(y+Tao.BIRTH_YEAR,m,d,hour,minute,second));
    };
    var _fromLunar=function(lunar){
      return {
        _p: {
          lunar: lunar
        },
        getLunar:function(){return this._p.lunar;},
        getYear:function(){
          return this._p.lunar.getYear()-Tao.BIRTH_YEAR;
        },
        getMonth:function(){return this._p.lunar.getMonth();},
        getDay:function(){return this._p.lunar.getDay();},
        getYearInChinese:function(){
          var y = this.getYear()+'';
          var s = '';
          var zero = '0'.charCodeAt(0);
          for(var i=0,j=y.length;i<j;i++){
            s+=LunarUtil.NUMBER[y.charCodeAt(i)-zero];
          }
          return s;
        },
        getMonthInChinese:function(){return this._p.lunar.getMonthInChinese();},
        getDayInChinese:function(){return this._p.lunar.getDayInChinese();},
        getFestivals:function(){
          var l=[];
          var fs=TaoUtil.FESTIVAL[this.getMonth()+'-'+this.getDay()];
          if(fs){
            l=l.concat(fs);
          }
          var jq = this._p.lunar.getJieQi();
          if(I18n.getMessage('jq.dongZhi')===jq){
            l.push(TaoFestival.create('元始天尊圣诞'));
          }else if(I18n.getMessage('jq.xiaZhi')===jq){
            l.push(TaoFestival.create('灵宝天尊圣诞'));
          }
          var f = TaoUtil.BA_JIE[jq];
          if(f){
            l.push(TaoFestival.create(f));
          }
          f = TaoUtil.BA_HUI[this._p.lunar.getDayInGanZhi()];
          if(f){
            l.push(TaoFestival.create(f));
          }
          return l;
        },
        _isDayIn:function(days){
          var md = this.getMonth() + '-' + this.getDay();
          for(var i=0,j=days.length;i<j;i++){
            if(md===days[i]){
              return true;
            }
          }
          return false;
        },
        isDaySanHui:function(){return this._isDayIn(TaoUtil.SAN_HUI);},
        isDaySanYuan:function(){return this._isDayIn(TaoUtil.SAN_YUAN);},
        isDayBaJie:function(){return !!TaoUtil.BA_JIE[this._p.lunar.getJieQi()];},
        isDayWuLa:function(){return this._isDayIn(TaoUtil.WU_LA);},
        isDayBaHui:function(){return !!TaoUtil.BA_HUI[this._p.lunar.getDayInGanZhi()];},
        isDayMingWu:function(){return I18n.getMessage('tg.wu')===this._p.lunar.getDayGan();},
        isDayAnWu:function(){return this._p.lunar.getDayZhi()===TaoUtil.AN_WU[Math.abs(this.getMonth())-1]},
        isDayWu:function(){return this.isDayMingWu()||this.isDayAnWu()},
        isDayTianShe:function(){
          var ret = false;
          var mz = this._p.lunar.getMonthZhi();
          var dgz = this._p.lunar.getDayInGanZhi();
          if ([I18n.getMessage('dz.yin'), I18n.getMessage('dz.mao'), I18n.getMessage('dz.chen')].join(',').indexOf(mz) > -1) {
            if (I18n.getMessage('jz.wuYin') === dgz) {
              ret = true;
            }
          } else if ([I18n.getMessage('dz.si'), I18n.getMessage('dz.wu'), I18n.getMessage('dz.wei')].join(',').indexOf(mz) > -1) {
            if (I18n.getMessage('jz.jiaWu') === dgz) {
              ret = true;
            }
          } else if ([I18n.getMessage('dz.shen'), I18n.getMessage('dz.you'), I18n.getMessage('dz.xu')].join(',').indexOf(mz) > -1) {
            if (I18n.getMessage('jz.wuShen') === dgz) {
              ret = true;
            }
          } else if ([I18n.getMessage('dz.hai'), I18n.getMessage('dz.zi'), I18n.getMessage('dz.chou')].join(',').indexOf(mz) > -1) {
            if (I18n.getMessage('jz.jiaZi') === dgz) {
              ret = true;
            }
          }
          return ret;
        },
        toString:function(){
          return this.getYearInChinese()+'年'+this.getMonthInChinese()+'月'+this.getDayInChinese();
        },
        toFullString:function(){
          return '道歷'+this.getYearInChinese()+'年，天運'+this._p.lunar.getYearInGanZhi()+'年，'+this._p.lunar.getMonthInGanZhi()+'月，'+this._p.lunar.getDayInGanZhi()+'日。'+this.getMonthInChinese()+'月'+this.getDayInChinese()+'日，'+this._p.lunar.getTimeZhi()+'時。';
        }
      };
    };
    return {
      BIRTH_YEAR:-2697,
      fromYmdHms:function(y,m,d,hour,minute,second){return _fromYmdHms(y,m,d,hour,minute,second);},
      fromYmd:function(y,m,d){return _fromYmdHms(y,m,d,0,0,0);},
      fromLunar:function(lunar){return _fromLunar(lunar);}
    };
  })();
  var I18n = (function(){
    var _defaultLang = 'chs';
    var _lang = _defaultLang;
    var _inited = false;
    var _messages = {
      'chs': {
        'tg.jia': '甲',
        'tg.yi': '乙',
        'tg.bing': '丙',
        'tg.ding': '丁',
        'tg.wu': '戊',
        'tg.ji': '己',
        'tg.geng': '庚',
        'tg.xin': '辛',
        'tg.ren': '壬',
        'tg.gui': '癸',
        'dz.zi': '子',
        'dz.chou': '丑',
        'dz.yin': '寅',
        'dz.mao': '卯',
        'dz.chen': '辰',
        'dz.si': '巳',
        'dz.wu': '午',
        'dz.wei': '未',
        'dz.shen': '申',
        'dz.you': '酉',
        'dz.xu': '戌',
        'dz.hai': '亥',
        'zx.jian': '建',
        'zx.chu': '除',
        'zx.man': '满',
        'zx.ping': '平',
        'zx.ding': '定',
        'zx.zhi': '执',
        'zx.po': '破',
        'zx.wei': '危',
        'zx.cheng': '成',
        'zx.shou': '收',
        'zx.kai': '开',
        'zx.bi': '闭',
        'jz.jiaZi': '甲子',
        'jz.yiChou': '乙丑',
        'jz.bingYin': '丙寅',
        'jz.dingMao': '丁卯',
        'jz.wuChen': '戊辰',
        'jz.jiSi': '己巳',
        'jz.gengWu': '庚午',
        'jz.xinWei': '辛未',
        'jz.renShen': '壬申',
        'jz.guiYou': '癸酉',
        'jz.jiaXu': '甲戌',
        'jz.yiHai': '乙亥',
        'jz.bingZi': '丙子',
        'jz.dingChou': '丁丑',
        'jz.wuYin': '戊寅',
        'jz.jiMao': '己卯',
        'jz.gengChen': '庚辰',
        'jz.xinSi': '辛巳',
        'jz.renWu': '壬午',
        'jz.guiWei': '癸未',
        'jz.jiaShen': '甲申',
        'jz.yiYou': '乙酉',
        'jz.bingXu': '丙戌',
        'jz.dingHai': '丁亥',
        'jz.wuZi': '戊子',
        'jz.jiChou': '己丑',
        'jz.gengYin': '庚寅',
        'jz.xinMao': '辛卯',
        'jz.renChen': '壬辰',
        'jz.guiSi': '癸巳',
        'jz.jiaWu': '甲午',
        'jz.yiWei': '乙未',
        'jz.bingShen': '丙申',
        'jz.dingYou': '丁酉',
        'jz.wuXu': '戊戌',
        'jz.jiHai': '己亥',
        'jz.gengZi': '庚子',
        'jz.xinChou': '辛丑',
        'jz.renYin': '壬寅',
        'jz.guiMao': '癸卯',
        'jz.jiaChen': '甲辰',
        'jz.yiSi': '乙巳',
        'jz.bingWu': '丙午',
        'jz.dingWei': '丁未',
        'jz.wuShen': '戊申',
        'jz.jiYou': '己酉',
        'jz.gengXu': '庚戌',
        'jz.xinHai': '辛亥',
        'jz.renZi': '壬子',
        'jz.guiChou': '癸丑',
        'jz.jiaYin': '甲寅',
        'jz.yiMao': '乙卯',
        'jz.bingChen': '丙辰',
        'jz.dingSi': '丁巳',
        'jz.wuWu': '戊午',
        'jz.jiWei': '己未',
        'jz.gengShen': '庚申',
        'jz.xinYou': '辛酉',
        'jz.renXu': '壬戌',
        'jz.guiHai': '癸亥',
        'sx.rat': '鼠',
        'sx.ox': '牛',
        'sx.tiger': '虎',
        'sx.rabbit': '兔',
        'sx.dragon': '龙',
        'sx.snake': '蛇',
        'sx.horse': '马',
        'sx.goat': '羊',
        'sx.monkey': '猴',
        'sx.rooster': '鸡',
        'sx.dog': '狗',
        'sx.pig': '猪',
        'dw.long': '龙',
        'dw.niu': '牛',
        'dw.gou': '狗',
        'dw.yang': '羊',
        'dw.tu': '兔',
        'dw.shu': '鼠',
        'dw.ji': '鸡',
        'dw.ma': '马',
        'dw.hu': '虎',
        'dw.zhu': '猪',
        'dw.hou': '猴',
        'dw.she': '蛇',
        'dw.huLi': '狐',
        'dw.yan': '燕',
        'dw.bao': '豹',
        'dw.yuan': '猿',
        'dw.yin': '蚓',
        'dw.lu': '鹿',
        'dw.wu': '乌',
        'dw.jiao': '蛟',
        'dw.lang': '狼',
        'dw.fu': '蝠',
        'dw.zhang': '獐',
        'dw.xu': '獝',
        'dw.xie': '獬',
        'dw.han': '犴',
        'dw.he': '貉',
        'dw.zhi': '彘',
        'wx.jin': '金',
        'wx.mu': '木',
        'wx.shui': '水',
        'wx.huo': '火',
        'wx.tu': '土',
        'wx.ri': '日',
        'wx.yue': '月',
        'n.zero': '〇',
        'n.one': '一',
        'n.two': '二',
        'n.three': '三',
        'n.four': '四',
        'n.five': '五',
        'n.six': '六',
        'n.seven': '七',
        'n.eight': '八',
        'n.nine': '九',
        'n.ten': '十',
        'n.eleven': '十一',
        'n.twelve': '十二',
        'd.one': '初一',
        'd.two': '初二',
        'd.three': '初三',
        'd.four': '初四',
        'd.five': '初五',
        'd.six': '初六',
        'd.seven': '初七',
        'd.eight': '初八',
        'd.nine': '初九',
        'd.ten': '初十',
        'd.eleven': '十一',
        'd.twelve': '十二',
        'd.thirteen': '十三',
        'd.fourteen': '十四',
        'd.fifteen': '十五',
        'd.sixteen': '十六',
        'd.seventeen': '十七',
        'd.eighteen': '十八',
        'd.nighteen': '十九',
        'd.twenty': '二十',
        'd.twentyOne': '廿一',
        'd.twentyTwo': '廿二',
        'd.twentyThree': '廿三',
        'd.twentyFour': '廿四',
        'd.twentyFive': '廿五',
        'd.twentySix': '廿六',
        'd.twentySeven': '廿七',
        'd.twentyEight': '廿八',
        'd.twentyNine': '廿九',
        'd.thirty': '三十',
        'm.one': '正',
        'm.two': '二',
        'm.three': '三',
        'm.four': '四',
        'm.five': '五',
        'm.six': '六',
        'm.seven': '七',
        'm.eight': '八',
        'm.nine': '九',
        'm.ten': '十',
        'm.eleven': '冬',
        'm.twelve': '腊',
        'w.sun': '日',
        'w.mon': '一',
        'w.tues': '二',
        'w.wed': '三',
        'w.thur': '四',
        'w.fri': '五',
        'w.sat': '六',
        'xz.aries': '白羊',
        'xz.taurus': '金牛',
        'xz.gemini': '双子',
        'xz.cancer': '巨蟹',
        'xz.leo': '狮子',
        'xz.virgo': '处女',
        'xz.libra': '天秤',
        'xz.scorpio': '天蝎',
        'xz.sagittarius': '射手',
        'xz.capricornus': '摩羯',
        'xz.aquarius': '水瓶',
        'xz.pisces': '双鱼',
        'bg.qian': '乾',
        'bg.kun': '坤',
        'bg.zhen': '震',
        'bg.xun': '巽',
        'bg.kan': '坎',
        'bg.li': '离',
        'bg.gen': '艮',
        'bg.dui': '兑',
        'ps.center': '中',
        'ps.dong': '东',
        'ps.nan': '南',
        'ps.xi': '西',
        'ps.bei': '北',
        'ps.zhong': '中宫',
        'ps.zhengDong': '正东',
        'ps.zhengNan': '正南',
        'ps.zhengXi': '正西',
        'ps.zhengBei': '正北',
        'ps.dongBei': '东北',
        'ps.dongNan': '东南',
        'ps.xiBei': '西北',
        'ps.xiNan': '西南',
        'ps.wai': '外',
        'ps.fangNei': '房内',
        'jq.dongZhi': '冬至',
        'jq.xiaoHan': '小寒',
        'jq.daHan': '大寒',
        'jq.liChun': '立春',
        'jq.yuShui': '雨水',
        'jq.jingZhe': '惊蛰',
        'jq.chunFen': '春分',
        'jq.qingMing': '清明',
        'jq.guYu': '谷雨',
        'jq.liXia': '立夏',
        'jq.xiaoMan': '小满',
        'jq.mangZhong': '芒种',
        'jq.xiaZhi': '夏至',
        'jq.xiaoShu': '小暑',
        'jq.daShu': '大暑',
        'jq.liQiu': '立秋',
        'jq.chuShu': '处暑',
        'jq.baiLu': '白露',
        'jq.qiuFen': '秋分',
        'jq.hanLu': '寒露',
        'jq.shuangJiang': '霜降',
        'jq.liDong': '立冬',
        'jq.xiaoXue': '小雪',
        'jq.daXue': '大雪',
        'sn.qingLong': '青龙',
        'sn.baiHu': '白虎',
        'sn.zhuQue': '朱雀',
        'sn.xuanWu': '玄武',
        'sn.mingTang': '明堂',
        'sn.tianXing': '天刑',
        'sn.tianDe': '天德',
        'sn.jinKui': '金匮',
        'sn.yuTang': '玉堂',
        'sn.siMing': '司命',
        'sn.tianLao': '天牢',
        'sn.gouChen': '勾陈',
        'sn.tianEn': '天恩',
        'sn.muCang': '母仓',
        'sn.shiYang': '时阳',
        'sn.shengQi': '生气',
        'sn.yiHou': '益后',
        'sn.zaiSha': '灾煞',
        'sn.tianHuo': '天火',
        'sn.siJi': '四忌',
        'sn.baLong': '八龙',
        'sn.fuRi': '复日',
        'sn.xuShi': '续世',
        'sn.yueSha': '月煞',
        'sn.yueXu': '月虚',
        'sn.xueZhi': '血支',
        'sn.tianZei': '天贼',
        'sn.wuXu': '五虚',
        'sn.tuFu': '土符',
        'sn.guiJi': '归忌',
        'sn.xueJi': '血忌',
        'sn.yueDe': '月德',
        'sn.yueEn': '月恩',
        'sn.siXiang': '四相',
        'sn.wangRi': '王日',
        'sn.tianCang': '天仓',
        'sn.buJiang': '不将',
        'sn.wuHe': '五合',
        'sn.mingFeiDui': '鸣吠对',
        'sn.yueJian': '月建',
        'sn.xiaoShi': '小时',
        'sn.tuHu': '土府',
        'sn.wangWang': '往亡',
        'sn.yaoAn': '要安',
        'sn.siShen': '死神',
        'sn.tianMa': '天马',
        'sn.jiuHu': '九虎',
        'sn.qiNiao': '七鸟',
        'sn.liuShe': '六蛇',
        'sn.guanRi': '官日',
        'sn.jiQi': '吉期',
        'sn.yuYu': '玉宇',
        'sn.daShi': '大时',
        'sn.daBai': '大败',
        'sn.xianChi': '咸池',
        'sn.shouRi': '守日',
        'sn.tianWu': '天巫',
        'sn.fuDe': '福德',
        'sn.liuYi': '六仪',
        'sn.jinTang': '金堂',
        'sn.yanDui': '厌对',
        'sn.zhaoYao': '招摇',
        'sn.jiuKong': '九空',
        'sn.jiuKan': '九坎',
        'sn.jiuJiao': '九焦',
        'sn.xiangRi': '相日',
        'sn.baoGuang': '宝光',
        'sn.tianGang': '天罡',
        'sn.yueXing': '月刑',
        'sn.yueHai': '月害',
        'sn.youHuo': '游祸',
        'sn.chongRi': '重日',
        'sn.shiDe': '时德',
        'sn.minRi': '民日',
        'sn.sanHe': '三合',
        'sn.linRi': '临日',
        'sn.shiYin': '时阴',
        'sn.mingFei': '鸣吠',
        'sn.siQi': '死气',
        'sn.diNang': '地囊',
        'sn.yueDeHe': '月德合',
        'sn.jingAn': '敬安',
        'sn.puHu': '普护',
        'sn.jieShen': '解神',
        'sn.xiaoHao': '小耗',
        'sn.tianDeHe': '天德合',
        'sn.yueKong': '月空',
        'sn.yiMa': '驿马',
        'sn.tianHou': '天后',
        'sn.chuShen': '除神',
        'sn.yuePo': '月破',
        'sn.daHao': '大耗',
        'sn.wuLi': '五离',
        'sn.yinDe': '阴德',
        'sn.fuSheng': '福生',
        'sn.tianLi': '天吏',
        'sn.zhiSi': '致死',
        'sn.yuanWu': '元武',
        'sn.yangDe': '阳德',
        'sn.tianXi': '天喜',
        'sn.tianYi': '天医',
        'sn.yueYan': '月厌',
        'sn.diHuo': '地火',
        'sn.fourHit': '四击',
        'sn.daSha': '大煞',
        'sn.daHui': '大会',
        'sn.tianYuan': '天愿',
        'sn.liuHe': '六合',
        'sn.wuFu': '五富',
        'sn.shengXin': '圣心',
        'sn.heKui': '河魁',
        'sn.jieSha': '劫煞',
        'sn.siQiong': '四穷',
        'sn.chuShuiLong': '触水龙',
        'sn.baFeng': '八风',
        'sn.tianShe': '天赦',
        'sn.wuMu': '五墓',
        'sn.baZhuan': '八专',
        'sn.yinCuo': '阴错',
        'sn.siHao': '四耗',
        'sn.yangCuo': '阳错',
        'sn.siFei': '四废',
        'sn.sanYin': '三阴',
        'sn.xiaoHui': '小会',
        'sn.yinDaoChongYang': '阴道冲阳',
        'sn.danYin': '单阴',
        'sn.guChen': '孤辰',
        'sn.yinWei': '阴位',
        'sn.xingHen': '行狠',
        'sn.liaoLi': '了戾',
        'sn.jueYin': '绝阴',
        'sn.chunYang': '纯阳',
        'sn.suiBo': '岁薄',
        'sn.yinYangJiaoPo': '阴阳交破',
        'sn.yinYangJuCuo': '阴阳俱错',
        'sn.yinYangJiChong': '阴阳击冲',
        'sn.zhuZhen': '逐阵',
        'sn.yangCuoYinChong': '阳错阴冲',
        'sn.qiFu': '七符',
        'sn.tianGou': '天狗',
        'sn.chengRi': '成日',
        'sn.tianFu': '天符',
        'sn.guYang': '孤阳',
        'sn.jueYang': '绝阳',
        'sn.chunYin': '纯阴',
        'sn.yinShen': '阴神',
        'sn.jieChu': '解除',
        'sn.yangPoYinChong': '阳破阴冲',
        'sn.sanSang': '三丧',
        'sn.guiKu': '鬼哭',
        'sn.daTui': '大退',
        'sn.siLi': '四离',
        'ss.biJian': '比肩',
        'ss.jieCai': '劫财',
        'ss.shiShen': '食神',
        'ss.shangGuan': '伤官',
        'ss.pianCai': '偏财',
        'ss.zhengCai': '正财',
        'ss.qiSha': '七杀',
        'ss.zhengGuan': '正官',
        'ss.pianYin': '偏印',
        'ss.zhengYin': '正印',
        's.none': '无',
        's.huangDao': '黄道',
        's.heiDao': '黑道',
        's.goodLuck': '吉',
        's.badLuck': '凶',
        's.yin': '阴',
        's.yang': '阳',
        's.white': '白',
        's.black': '黑',
        's.blue': '碧',
        's.green': '绿',
        's.yellow': '黄',
        's.red': '赤',
        's.purple': '紫',
        'jr.chuXi': '除夕',
        'jr.chunJie': '春节',
        'jr.yuanXiao': '元宵节',
        'jr.longTou': '龙头节',
        'jr.duanWu': '端午节',
        'jr.qiXi': '七夕节',
        'jr.zhongQiu': '中秋节',
        'jr.chongYang': '重阳节',
        'jr.laBa': '腊八节',
        'jr.yuanDan': '元旦节',
        'jr.qingRen': '情人节',
        'jr.fuNv': '妇女节',
        'jr.zhiShu': '植树节',
        'jr.xiaoFei': '消费者权益日',
        'jr.wuYi': '劳动节',
        'jr.qingNian': '青年节',
        'jr.erTong': '儿童节',
        'jr.yuRen': '愚人节',
        'jr.jianDang': '建党节',
        'jr.jianJun': '建军节',
        'jr.jiaoShi': '教师节',
        'jr.guoQing': '国庆节',
        'jr.wanShengYe': '万圣节前夜',
        'jr.wanSheng': '万圣节',
        'jr.pingAn': '平安夜',
        'jr.shengDan': '圣诞节',
        'ds.changSheng': '长生',
        'ds.muYu': '沐浴',
        'ds.guanDai': '冠带',
        'ds.linGuan': '临官',
        'ds.diWang': '帝旺',
        'ds.shuai': '衰',
        'ds.bing': '病',
        'ds.si': '死',
        'ds.mu': '墓',
        'ds.jue': '绝',
        'ds.tai': '胎',
        'ds.yang': '养',
        'h.first': '初候',
        'h.second': '二候',
        'h.third': '三候',
        'h.qiuYinJie': '蚯蚓结',
        'h.miJiao': '麋角解',
        'h.shuiQuan': '水泉动',
        'h.yanBei': '雁北乡',
        'h.queShi': '鹊始巢',
        'h.zhiShi': '雉始雊',
        'h.jiShi': '鸡始乳',
        'h.zhengNiao': '征鸟厉疾',
        'h.shuiZe': '水泽腹坚',
        'h.dongFeng': '东风解冻',
        'h.zheChongShiZhen': '蛰虫始振',
        'h.yuZhi': '鱼陟负冰',
        'h.taJi': '獭祭鱼',
        'h.houYan': '候雁北',
        'h.caoMuMengDong': '草木萌动',
        'h.taoShi': '桃始华',
        'h.cangGeng': '仓庚鸣',
        'h.yingHua': '鹰化为鸠',
        'h.xuanNiaoZhi': '玄鸟至',
        'h.leiNai': '雷乃发声',
        'h.shiDian': '始电',
        'h.tongShi': '桐始华',
        'h.tianShu': '田鼠化为鴽',
        'h.hongShi': '虹始见',
        'h.pingShi': '萍始生',
        'h.mingJiu': '鸣鸠拂其羽',
        'h.daiSheng': '戴胜降于桑',
        'h.louGuo': '蝼蝈鸣',
        'h.qiuYinChu': '蚯蚓出',
        'h.wangGua': '王瓜生',
        'h.kuCai': '苦菜秀',
        'h.miCao': '靡草死',
        'h.maiQiu': '麦秋至',
        'h.tangLang': '螳螂生',
        'h.juShi': '鵙始鸣',
        'h.fanShe': '反舌无声',
        'h.luJia': '鹿角解',
        'h.tiaoShi': '蜩始鸣',
        'h.banXia': '半夏生',
        'h.wenFeng': '温风至',
        'h.xiShuai': '蟋蟀居壁',
        'h.yingShi': '鹰始挚',
        'h.fuCao': '腐草为萤',
        'h.tuRun': '土润溽暑',
        'h.daYu': '大雨行时',
        'h.liangFeng': '凉风至',
        'h.baiLu': '白露降',
        'h.hanChan': '寒蝉鸣',
        'h.yingNai': '鹰乃祭鸟',
        'h.tianDi': '天地始肃',
        'h.heNai': '禾乃登',
        'h.hongYanLai': '鸿雁来',
        'h.xuanNiaoGui': '玄鸟归',
        'h.qunNiao': '群鸟养羞',
        'h.leiShi': '雷始收声',
        'h.zheChongPiHu': '蛰虫坯户',
        'h.shuiShiHe': '水始涸',
        'h.hongYanLaiBin': '鸿雁来宾',
        'h.queRu': '雀入大水为蛤',
        'h.juYou': '菊有黄花',
        'h.caiNai': '豺乃祭兽',
        'h.caoMuHuangLuo': '草木黄落',
        'h.zheChongXianFu': '蛰虫咸俯',
        'h.shuiShiBing': '水始冰',
        'h.diShi': '地始冻',
        'h.zhiRu': '雉入大水为蜃',
        'h.hongCang': '虹藏不见',
        'h.tianQi': '天气上升地气下降',
        'h.biSe': '闭塞而成冬',
        'h.heDan': '鹖鴠不鸣',
        'h.huShi': '虎始交',
        'h.liTing': '荔挺出',
        'ts.zhan': '占',
        'ts.hu': '户',
        'ts.win': '窗',
        'ts.fang': '房',
        'ts.chuang': '床',
        'ts.lu': '炉',
        'ts.zao': '灶',
        'ts.dui': '碓',
        'ts.mo': '磨',
        'ts.xi': '栖',
        'ts.chu': '厨',
        'ts.ce': '厕',
        'ts.cang': '仓',
        'ts.cangKu': '仓库',
        'ts.daMen': '大门',
        'ts.men': '门',
        'ts.tang': '堂',
        'ly.xianSheng': '先胜',
        'ly.xianFu': '先负',
        'ly.youYin': '友引',
        'ly.foMie': '佛灭',
        'ly.daAn': '大安',
        'ly.chiKou': '赤口',
        'yj.jiSi': '祭祀',
        'yj.qiFu': '祈福',
        'yj.qiuSi': '求嗣',
        'yj.kaiGuang': '开光',
        'yj.suHui': '塑绘',
        'yj.qiJiao': '齐醮',
        'yj.zhaiJiao': '斋醮',
        'yj.muYu': '沐浴',
        'yj.chouShen': '酬神',
        'yj.zaoMiao': '造庙',
        'yj.siZhao': '祀灶',
        'yj.fenXiang': '焚香',
        'yj.xieTu': '谢土',
        'yj.chuHuo': '出火',
        'yj.diaoKe': '雕刻',
        'yj.jiaQu': '嫁娶',
        'yj.DingHun': '订婚',
        'yj.naCai': '纳采',
        'yj.wenMing': '问名',
        'yj.naXu': '纳婿',
        'yj.guiNing': '归宁',
        'yj.anChuang': '安床',
        'yj.heZhang': '合帐',
        'yj.guanJi': '冠笄',
        'yj.dingMeng': '订盟',
        'yj.jinRenKou': '进人口',
        'yj.caiYi': '裁衣',
        'yj.wanMian': '挽面',
        'yj.kaiRong': '开容',
        'yj.xiuFen': '修坟',
        'yj.qiZuan': '启钻',
        'yj.poTu': '破土',
        'yj.anZang': '安葬',
        'yj.liBei': '立碑',
        'yj.chengFu': '成服',
        'yj.chuFu': '除服',
        'yj.kaiShengFen': '开生坟',
        'yj.heShouMu': '合寿木',
        'yj.ruLian': '入殓',
        'yj.yiJiu': '移柩',
        'yj.puDu': '普渡',
        'yj.ruZhai': '入宅',
        'yj.anXiang': '安香',
        'yj.anMen': '安门',
        'yj.xiuZao': '修造',
        'yj.qiJi': '起基',
        'yj.dongTu': '动土',
        'yj.shangLiang': '上梁',
        'yj.shuZhu': '竖柱',
        'yj.kaiJing': '开井开池',
        'yj.zuoBei': '作陂放水',
        'yj.chaiXie': '拆卸',
        'yj.poWu': '破屋',
        'yj.huaiYuan': '坏垣',
        'yj.buYuan': '补垣',
        'yj.faMuZuoLiang': '伐木做梁',
        'yj.zuoZhao': '作灶',
        'yj.jieChu': '解除',
        'yj.kaiZhuYan': '开柱眼',
        'yj.chuanPing': '穿屏扇架',
        'yj.gaiWuHeJi': '盖屋合脊',
        'yj.kaiCe': '开厕',
        'yj.zaoCang': '造仓',
        'yj.saiXue': '塞穴',
        'yj.pingZhi': '平治道涂',
        'yj.zaoQiao': '造桥',
        'yj.zuoCe': '作厕',
        'yj.zhuDi': '筑堤',
        'yj.kaiChi': '开池',
        'yj.faMu': '伐木',
        'yj.kaiQu': '开渠',
        'yj.jueJing': '掘井',
        'yj.saoShe': '扫舍',
        'yj.fangShui': '放水',
        'yj.zaoWu': '造屋',
        'yj.heJi': '合脊',
        'yj.zaoChuChou': '造畜稠',
        'yj.xiuMen': '修门',
        'yj.dingSang': '定磉',
        'yj.zuoLiang': '作梁',
        'yj.xiuShi': '修饰垣墙',
        'yj.jiaMa': '架马',
        'yj.kaiShi': '开市',
        'yj.guaBian': '挂匾',
        'yj.naChai': '纳财',
        'yj.qiuCai': '求财',
        'yj.kaiCang': '开仓',
        'yj.maiChe': '买车',
        'yj.zhiChan': '置产',
        'yj.guYong': '雇佣',
        'yj.chuHuoCai': '出货财',
        'yj.anJiXie': '安机械',
        'yj.zaoCheQi': '造车器',
        'yj.jingLuo': '经络',
        'yj.yunNiang': '酝酿',
        'yj.zuoRan': '作染',
        'yj.guZhu': '鼓铸',
        'yj.zaoChuan': '造船',
        'yj.geMi': '割蜜',
        'yj.zaiZhong': '栽种',
        'yj.quYu': '取渔',
        'yj.jieWang': '结网',
        'yj.muYang': '牧养',
        'yj.anDuiWei': '安碓磑',
        'yj.xiYi': '习艺',
        'yj.ruXue': '入学',
        'yj.liFa': '理发',
        'yj.tanBing': '探病',
        'yj.jianGui': '见贵',
        'yj.chengChuan': '乘船',
        'yj.duShui': '渡水',
        'yj.zhenJiu': '针灸',
        'yj.chuXing': '出行',
        'yj.yiXi': '移徙',
        'yj.fenJu': '分居',
        'yj.TiTou': '剃头',
        'yj.zhengShou': '整手足甲',
        'yj.naChu': '纳畜',
        'yj.buZhuo': '捕捉',
        'yj.tianLie': '畋猎',
        'yj.jiaoNiuMa': '教牛马',
        'yj.huiQinYou': '会亲友',
        'yj.fuRen': '赴任',
        'yj.qiuYi': '求医',
        'yj.zhiBing': '治病',
        'yj.ciSong': '词讼',
        'yj.qiJiDongTu': '起基动土',
        'yj.poWuHuaiYuan': '破屋坏垣',
        'yj.gaiWu': '盖屋',
        'yj.zaoCangKu': '造仓库',
        'yj.liQuanJiaoYi': '立券交易',
        'yj.jiaoYi': '交易',
        'yj.liQuan': '立券',
        'yj.anJi': '安机',
        'yj.huiYou': '会友',
        'yj.qiuYiLiaoBing': '求医疗病',
        'yj.zhuShi': '诸事不宜',
        'yj.yuShi': '馀事勿取',
        'yj.xingSang': '行丧',
        'yj.duanYi': '断蚁',
        'yj.guiXiu': '归岫',
        'xx.bi': '毕',
        'xx.yi': '翼',
        'xx.ji': '箕',
        'xx.kui': '奎',
        'xx.gui': '鬼',
        'xx.di': '氐',
        'xx.xu': '虚',
        'xx.wei': '危',
        'xx.zi': '觜',
        'xx.zhen': '轸',
        'xx.dou': '斗',
        'xx.lou': '娄',
        'xx.liu': '柳',
        'xx.fang': '房',
        'xx.xin': '心',
        'xx.shi': '室',
        'xx.can': '参',
        'xx.jiao': '角',
        'xx.niu': '牛',
        'xx.vei': '胃',
        'xx.xing': '星',
        'xx.zhang': '张',
        'xx.tail': '尾',
        'xx.qiang': '壁',
        'xx.jing': '井',
        'xx.kang': '亢',
        'xx.nv': '女',
        'xx.mao': '昴',
        'sz.chun': '春',
        'sz.xia': '夏',
        'sz.qiu': '秋',
        'sz.dong': '冬',
        'od.first': '孟',
        'od.second': '仲',
        'od.third': '季',
        'yx.shuo': '朔',
        'yx.jiShuo': '既朔',
        'yx.eMeiXin': '蛾眉新',
        'yx.eMei': '蛾眉',
        'yx.xi': '夕',
        'yx.shangXian': '上弦',
        'yx.jiuYe': '九夜',
        'yx.night': '宵',
        'yx.jianYingTu': '渐盈凸',
        'yx.xiaoWang': '小望',
        'yx.wang': '望',
        'yx.jiWang': '既望',
        'yx.liDai': '立待',
        'yx.juDai': '居待',
        'yx.qinDai': '寝待',
        'yx.gengDai': '更待',
        'yx.jianKuiTu': '渐亏凸',
        'yx.xiaXian': '下弦',
        'yx.youMing': '有明',
        'yx.eMeiCan': '蛾眉残',
        'yx.can': '残',
        'yx.xiao': '晓',
        'yx.hui': '晦',
        'ny.sangZhe': '桑柘',
        'ny.baiLa': '白蜡',
        'ny.yangLiu': '杨柳',
        'ny.jinBo': '金箔',
        'ny.haiZhong': '海中',
        'ny.daHai': '大海',
        'ny.shaZhong': '沙中',
        'ny.luZhong': '炉中',
        'ny.shanXia': '山下',
        'ny.daLin': '大林',
        'ny.pingDi': '平地',
        'ny.luPang': '路旁',
        'ny.biShang': '壁上',
        'ny.jianFeng': '剑锋',
        'ny.shanTou': '山头',
        'ny.fuDeng': '覆灯',
        'ny.jianXia': '涧下',
        'ny.tianHe': '天河',
        'ny.chengTou': '城头',
        'ny.daYi': '大驿',
        'ny.chaiChuan': '钗钏',
        'ny.quanZhong': '泉中',
        'ny.daXi': '大溪',
        'ny.wuShang': '屋上',
        'ny.piLi': '霹雳',
        'ny.tianShang': '天上',
        'ny.songBo': '松柏',
        'ny.shiLiu': '石榴',
        'ny.changLiu': '长流'
      },
      'en': {
        'tg.jia': 'Jia',
        'tg.yi': 'Yi',
        'tg.bing': 'Bing',
        'tg.ding': 'Ding',
        'tg.wu': 'Wu',
        'tg.ji': 'Ji',
        'tg.geng': 'Geng',
        'tg.xin': 'Xin',
        'tg.ren': 'Ren',
        'tg.gui': 'Gui',
        'dz.zi': 'Zi',
        'dz.chou': 'Chou',
        'dz.yin': 'Yin',
        'dz.mao': 'Mao',
        'dz.chen': 'Chen',
        'dz.si': 'Si',
        'dz.wu': 'Wu',
        'dz.wei': 'Wei',
        'dz.shen': 'Shen',
        'dz.you': 'You',
        'dz.xu': 'Xu',
        'dz.hai': 'Hai',
        'zx.jian': 'Build',
        'zx.chu': 'Remove',
        'zx.man': 'Full',
        'zx.ping': 'Flat',
        'zx.ding': 'Stable',
        'zx.zhi': 'Hold',
        'zx.po': 'Break',
        'zx.wei': 'Danger',
        'zx.cheng': 'Complete',
        'zx.shou': 'Collect',
        'zx.kai': 'Open',
        'zx.bi': 'Close',
        'jz.jiaZi': 'JiaZi',
        'jz.yiChou': 'YiChou',
        'jz.bingYin': 'BingYin',
        'jz.dingMao': 'DingMao',
        'jz.wuChen': 'WuChen',
        'jz.jiSi': 'JiSi',
        'jz.gengWu': 'GengWu',
        'jz.xinWei': 'XinWei',
        'jz.renShen': 'RenShen',
        'jz.guiYou': 'GuiYou',
        'jz.jiaXu': 'JiaXu',
        'jz.yiHai': 'YiHai',
        'jz.bingZi': 'BingZi',
        'jz.dingChou': 'DingChou',
        'jz.wuYin': 'WuYin',
        'jz.jiMao': 'JiMao',
        'jz.gengChen': 'GengChen',
        'jz.xinSi': 'XinSi',
        'jz.renWu': 'RenWu',
        'jz.guiWei': 'GuiWei',
        'jz.jiaShen': 'JiaShen',
        'jz.yiYou': 'YiYou',
        'jz.bingXu': 'BingXu',
        'jz.dingHai': 'DingHai',
        'jz.wuZi': 'WuZi',
        'jz.jiChou': 'JiChou',
        'jz.gengYin': 'GengYin',
        'jz.xinMao': 'XinMao',
        'jz.renChen': 'RenChen',
        'jz.guiSi': 'GuiSi',
        'jz.jiaWu': 'JiaWu',
        'jz.yiWei': 'YiWei',
        'jz.bingShen': 'BingShen',
        'jz.dingYou': 'DingYou',
        'jz.wuXu': 'WuXu',
        'jz.jiHai': 'JiHai',
        'jz.gengZi': 'GengZi',
        'jz.xinChou': 'XinChou',
        'jz.renYin': 'RenYin',
        'jz.guiMao': 'GuiMao',
        'jz.jiaChen': 'JiaChen',
        'jz.yiSi': 'YiSi',
        'jz.bingWu': 'BingWu',
        'jz.dingWei': 'DingWei',
        'jz.wuShen': 'WuShen',
        'jz.jiYou': 'JiYou',
        'jz.gengXu': 'GengXu',
        'jz.xinHai': 'XinHai',
        'jz.renZi': 'RenZi',
        'jz.guiChou': 'GuiChou',
        'jz.jiaYin': 'JiaYin',
        'jz.yiMao': 'YiMao',
        'jz.bingChen': 'BingChen',
        'jz.dingSi': 'DingSi',
        'jz.wuWu': 'WuWu',
        'jz.jiWei': 'JiWei',
        'jz.gengShen': 'GengShen',
        'jz.xinYou': 'XinYou',
        'jz.renXu': 'RenXu',
        'jz.guiHai': 'GuiHai',
        'sx.rat': 'Rat',
        'sx.ox': 'Ox',
        'sx.tiger': 'Tiger',
        'sx.rabbit': 'Rabbit',
        'sx.dragon': 'Dragon',
        'sx.snake': 'Snake',
        'sx.horse': 'Horse',
        'sx.goat': 'Goat',
        'sx.monkey': 'Monkey',
        'sx.rooster': 'Rooster',
        'sx.dog': 'Dog',
        'sx.pig': 'Pig',
        'dw.long': 'Dragon',
        'dw.niu': 'Ox',
        'dw.gou': 'Dog',
        'dw.yang': 'Goat',
        'dw.tu': 'Rabbit',
        'dw.shu': 'Rat',
        'dw.ji': 'Rooster',
        'dw.ma': 'Horse',
        'dw.hu': 'Tiger',
        'dw.zhu': 'Pig',
        'dw.hou': 'Monkey',
        'dw.she': 'Snake',
        'dw.huLi': 'Fox',
        'dw.yan': 'Swallow',
        'dw.bao': 'Leopard',
        'dw.yuan': 'Ape',
        'dw.yin': 'Earthworm',
        'dw.lu': 'Deer',
        'dw.wu': 'Crow',
        'dw.lang': 'Wolf',
        'dw.fu': 'Bat',
        'wx.jin': 'Metal',
        'wx.mu': 'Wood',
        'wx.shui': 'Water',
        'wx.huo': 'Fire',
        'wx.tu': 'Earth',
        'wx.ri': 'Sun',
        'wx.yue': 'Moon',
        'n.zero': '0',
        'n.one': '1',
        'n.two': '2',
        'n.three': '3',
        'n.four': '4',
        'n.five': '5',
        'n.six': '6',
        'n.seven': '7',
        'n.eight': '8',
        'n.nine': '9',
        'n.ten': '10',
        'n.eleven': '11',
        'n.twelve': '12',
        'w.sun': 'Sunday',
        'w.mon': 'Monday',
        'w.tues': 'Tuesday',
        'w.wed': 'Wednesday',
        'w.thur': 'Thursday',
        'w.fri': 'Friday',
        'w.sat': 'Saturday',
        'xz.aries': 'Aries',
        'xz.taurus': 'Taurus',
        'xz.gemini': 'Gemini',
        'xz.cancer': 'Cancer',
        'xz.leo': 'Leo',
        'xz.virgo': 'Virgo',
        'xz.libra': 'Libra',
        'xz.scorpio': 'Scorpio',
        'xz.sagittarius': 'Sagittarius',
        'xz.capricornus': 'Capricornus',
        'xz.aquarius': 'Aquarius',
        'xz.pisces': 'Pisces',
        'bg.qian': 'Qian',
        'bg.kun': 'Kun',
        'bg.zhen': 'Zhen',
        'bg.xun': 'Xun',
        'bg.kan': 'Kan',
        'bg.li': 'Li',
        'bg.gen': 'Gen',
        'bg.dui': 'Dui',
        'ps.center': 'Center',
        'ps.dong': 'East',
        'ps.nan': 'South',
        'ps.xi': 'West',
        'ps.bei': 'North',
        'ps.zhong': 'Center',
        'ps.zhengDong': 'East',
        'ps.zhengNan': 'South',
        'ps.zhengXi': 'West',
        'ps.zhengBei': 'North',
        'ps.dongBei': 'Northeast',
        'ps.dongNan': 'Southeast',
        'ps.xiBei': 'Northwest',
        'ps.xiNan': 'Southwest',
        'jq.dongZhi': 'Winter Solstice',
        'jq.xiaoHan': 'Lesser Cold',
        'jq.daHan': 'Great Cold',
        'jq.liChun': 'Spring Beginning',
        'jq.yuShui': 'Rain Water',
        'jq.jingZhe': 'Awakening from Hibernation',
        'jq.chunFen': 'Spring Equinox',
        'jq.qingMing': 'Fresh Green',
        'jq.guYu': 'Grain Rain',
        'jq.liXia': 'Beginning of Summer',
        'jq.xiaoMan': 'Lesser Fullness',
        'jq.mangZhong': 'Grain in Ear',
        'jq.xiaZhi': 'Summer Solstice',
        'jq.xiaoShu': 'Lesser Heat',
        'jq.daShu': 'Greater Heat',
        'jq.liQiu': 'Beginning of Autumn',
        'jq.chuShu': 'End of Heat',
        'jq.baiLu': 'White Dew',
        'jq.qiuFen': 'Autumnal Equinox',
        'jq.hanLu': 'Cold Dew',
        'jq.shuangJiang': 'First Frost',
        'jq.liDong': 'Beginning of Winter',
        'jq.xiaoXue': 'Light Snow',
        'jq.daXue': 'Heavy Snow',
        'sn.qingLong': 'Azure Dragon',
        'sn.baiHu': 'White Tiger',
        'sn.zhuQue': 'Rosefinch',
        'sn.xuanWu': 'Black Tortoise',
        'sn.tianEn': 'Serene Grace',
        'sn.siShen': 'Death',
        'sn.tianMa': 'Pegasus',
        'sn.baLong': 'Eight Dragon',
        'sn.jiuHu': 'Nine Tiger',
        'sn.qiNiao': 'Seven Bird',
        'sn.liuShe': 'Six Snake',
        's.none': 'None',
        's.goodLuck': 'Good luck',
        's.badLuck': 'Bad luck',
        's.yin': 'Yin',
        's.yang': 'Yang',
        's.white': 'White',
        's.black': 'Black',
        's.blue': 'Blue',
        's.green': 'Green',
        's.yellow': 'Yellow',
        's.red': 'Red',
        's.purple': 'Purple',
        'jr.chuXi': 'Chinese New Year\'s Eve',
        'jr.chunJie': 'Luna New Year',
        'jr.yuanXiao': 'Lantern Festival',
        'jr.duanWu': 'Dragon Boat Festival',
        'jr.qiXi': 'Begging Festival',
        'jr.zhongQiu': 'Mid-Autumn Festival',
        'jr.laBa': 'Laba Festival',
        'jr.yuanDan': 'New Year\'s Day',
        'jr.qingRen': 'Valentine\'s Day',
        'jr.fuNv': 'Women\'s Day',
        'jr.xiaoFei': 'Consumer Rights Day',
        'jr.zhiShu': 'Arbor Day',
        'jr.wuYi': 'International Worker\'s Day',
        'jr.erTong': 'Children\'s Day',
        'jr.qingNian': 'Youth Day',
        'jr.yuRen': 'April Fools\' Day',
        'jr.jianDang': 'Party\'s Day',
        'jr.jianJun': 'Army Day',
        'jr.jiaoShi': 'Teachers\' Day',
        'jr.guoQing': 'National Day',
        'jr.wanShengYe': 'All Saints\' Eve',
        'jr.wanSheng': 'All Saints\' Day',
        'jr.pingAn': 'Christmas Eve',
        'jr.shengDan': 'Christmas Day',
        'ts.zhan': 'At',
        'ts.hu': 'Household',
        'ts.zao': 'Cooker',
        'ts.dui': 'Pestle',
        'ts.xi': 'Habitat',
        'ts.win': 'Window',
        'ts.fang': 'Room',
        'ts.chuang': 'Bed',
        'ts.lu': 'Stove',
        'ts.mo': 'Mill',
        'ts.chu': 'Kitchen',
        'ts.ce': 'Toilet',
        'ts.cang': 'Depot',
        'ts.cangKu': 'Depot',
        'ts.daMen': 'Gate',
        'ts.men': 'Door',
        'ts.tang': 'Hall',
        'ly.xianSheng': 'Win first',
        'ly.xianFu': 'Lose first',
        'ly.youYin': 'Friend\'s referral',
        'ly.foMie': 'Buddhism\'s demise',
        'ly.daAn': 'Great safety',
        'ly.chiKou': 'Chikagoro',
        'yj.jiSi': 'Sacrifice',
        'yj.qiFu': 'Pray',
        'yj.qiuSi': 'Seek heirs',
        'yj.kaiGuang': 'Consecretion',
        'yj.suHui': 'Paint sculptural',
        'yj.qiJiao': 'Build altar',
        'yj.zhaiJiao': 'Taoist rites',
        'yj.muYu': 'Bathing',
        'yj.chouShen': 'Reward gods',
        'yj.zaoMiao': 'Build temple',
        'yj.siZhao': 'Offer kitchen god',
        'yj.fenXiang': 'Burn incense',
        'yj.xieTu': 'Earth gratitude',
        'yj.chuHuo': 'Expel the flame',
        'yj.diaoKe': 'Carving',
        'yj.jiaQu': 'Marriage',
        'yj.DingHun': 'Engagement',
        'yj.naCai': 'Proposing',
        'yj.wenMing': 'Ask name',
        'yj.naXu': 'Uxorilocal marriage',
        'yj.guiNing': 'Visit parents',
        'yj.anChuang': 'Bed placing',
        'yj.heZhang': 'Make up accounts',
        'yj.guanJi': 'Crowning adulthood',
        'yj.dingMeng': 'Make alliance',
        'yj.jinRenKou': 'Adopt',
        'yj.caiYi': 'Dressmaking',
        'yj.wanMian': 'Cosmeticsurgery',
        'yj.kaiRong': 'Open face',
        'yj.xiuFen': 'Grave repair',
        'yj.qiZuan': 'Open coffin',
        'yj.poTu': 'Break earth',
        'yj.anZang': 'Burial',
        'yj.liBei': 'Tombstone erecting',
        'yj.chengFu': 'Formation of clothes',
        'yj.chuFu': 'Mourning clothes removal',
        'yj.kaiShengFen': 'Open grave',
        'yj.heShouMu': 'Make coffin',
        'yj.ruLian': 'Body placing',
        'yj.yiJiu': 'Move coffin',
        'yj.puDu': 'Save soul',
        'yj.ruZhai': 'Enter house',
        'yj.anXiang': 'Incenst placement',
        'yj.anMen': 'Door placing',
        'yj.xiuZao': 'Repair',
        'yj.qiJi': 'Digging',
        'yj.dongTu': 'Break ground',
        'yj.shangLiang': 'Beam placing',
        'yj.shuZhu': 'Erecting pillars',
        'yj.kaiJing': 'Open pond and well',
        'yj.zuoBei': 'Make pond and fill water',
        'yj.chaiXie': 'Smash house',
        'yj.poWu': 'Break house',
        'yj.huaiYuan': 'Demolish',
        'yj.buYuan': 'Mending',
        'yj.faMuZuoLiang': 'Make beams',
        'yj.zuoZhao': 'Make stove',
        'yj.jieChu': 'Removal',
        'yj.kaiZhuYan': 'Build beam',
        'yj.chuanPing': 'Build door',
        'yj.gaiWuHeJi': 'Cover house',
        'yj.kaiCe': 'Open toilet',
        'yj.zaoCang': 'Build depot',
        'yj.saiXue': 'Block nest',
        'yj.pingZhi': 'Repair roads',
        'yj.zaoQiao': 'Build bridge',
        'yj.zuoCe': 'Build toilet',
        'yj.zhuDi': 'Fill',
        'yj.kaiChi': 'Open pond',
        'yj.faMu': 'Lumbering',
        'yj.kaiQu': 'Canalization',
        'yj.jueJing': 'Dig well',
        'yj.saoShe': 'Sweep house',
        'yj.fangShui': 'Drainage',
        'yj.zaoWu': 'Build house',
        'yj.heJi': 'Close ridge',
        'yj.zaoChuChou': 'Livestock thickening',
        'yj.xiuMen': 'Repair door',
        'yj.dingSang': 'Fix stone',
        'yj.zuoLiang': 'Beam construction',
        'yj.xiuShi': 'Decorate wall',
        'yj.jiaMa': 'Erect horse',
        'yj.kaiShi': 'Opening',
        'yj.guaBian': 'Hang plaque',
        'yj.naChai': 'Accept wealth',
        'yj.qiuCai': 'Seek wealth',
        'yj.kaiCang': 'Open depot',
        'yj.maiChe': 'Buy car',
        'yj.zhiChan': 'Buy property',
        'yj.guYong': 'Hire',
        'yj.chuHuoCai': 'Delivery',
        'yj.anJiXie': 'Build machine',
        'yj.zaoCheQi': 'Build car',
        'yj.jingLuo': 'Build loom',
        'yj.yunNiang': 'Brew',
        'yj.zuoRan': 'Dye',
        'yj.guZhu': 'Cast',
        'yj.zaoChuan': 'Build boat',
        'yj.geMi': 'Harvest honey',
        'yj.zaiZhong': 'Farming',
        'yj.quYu': 'Fishing',
        'yj.jieWang': 'Netting',
        'yj.muYang': 'Graze',
        'yj.anDuiWei': 'Build rub',
        'yj.xiYi': 'Learn',
        'yj.ruXue': 'Enter school',
        'yj.liFa': 'Haircut',
        'yj.tanBing': 'Visiting',
        'yj.jianGui': 'Meet noble',
        'yj.chengChuan': 'Ride boat',
        'yj.duShui': 'Cross water',
        'yj.zhenJiu': 'Acupuncture',
        'yj.chuXing': 'Travel',
        'yj.yiXi': 'Move',
        'yj.fenJu': 'Live apart',
        'yj.TiTou': 'Shave',
        'yj.zhengShou': 'Manicure',
        'yj.naChu': 'Feed livestock',
        'yj.buZhuo': 'Catch',
        'yj.tianLie': 'Hunt',
        'yj.jiaoNiuMa': 'Train horse',
        'yj.huiQinYou': 'Meet friends',
        'yj.fuRen': 'Go post',
        'yj.qiuYi': 'See doctor',
        'yj.zhiBing': 'Treat',
        'yj.ciSong': 'Litigation',
        'yj.qiJiDongTu': 'Lay foundation',
        'yj.poWuHuaiYuan': 'Demolish',
        'yj.gaiWu': 'Build house',
        'yj.zaoCangKu': 'Build depot',
        'yj.liQuanJiaoYi': 'Covenant trade',
        'yj.jiaoYi': 'Trade',
        'yj.liQuan': 'Covenant',
        'yj.anJi': 'Install machine',
        'yj.huiYou': 'Meet friends',
        'yj.qiuYiLiaoBing': 'Seek treatment',
        'yj.zhuShi': 'Everything Sucks',
        'yj.yuShi': 'Do nothing else',
        'yj.xingSang': 'Funeral',
        'yj.duanYi': 'Block ant hole',
        'yj.guiXiu': 'Place beam',
        'xx.bi': 'Finish',
        'xx.yi': 'Wing',
        'xx.ji': 'Sieve',
        'xx.kui': 'Qui',
        'xx.gui': 'Ghost',
        'xx.di': 'Foundation',
        'xx.xu': 'Virtual',
        'xx.wei': 'Danger',
        'xx.zi': 'Mouth',
        'xx.zhen': 'Cross-bar',
        'xx.dou': 'Fight',
        'xx.lou': 'Weak',
        'xx.liu': 'Willow',
        'xx.fang': 'House',
        'xx.xin': 'Heart',
        'xx.shi': 'Room',
        'xx.can': 'Join',
        'xx.jiao': 'Horn',
        'xx.niu': 'Ox',
        'xx.vei': 'Stomach',
        'xx.xing': 'Star',
        'xx.zhang': 'Chang',
        'xx.tail': 'Tail',
        'xx.qiang': 'Wall',
        'xx.jing': 'Well',
        'xx.kang': 'Kang',
        'xx.nv': 'Female',
        'xx.mao': 'Mao',
        'sz.chun': 'Spring',
        'sz.xia': 'Summer',
        'sz.qiu': 'Autumn',
        'sz.dong': 'Winter',
        'yx.shuo': 'New',
        'yx.eMeiXin': 'New waxing',
        'yx.eMei': 'Waxing',
        'yx.xi': 'Evening',
        'yx.shangXian': 'First quarter',
        'yx.jiuYe': 'Nine night',
        'yx.night': 'Night',
        'yx.jianYingTu': 'Gibbous',
        'yx.xiaoWang': 'Little full',
        'yx.wang': 'Full',
        'yx.jianKuiTu': 'Disseminating',
        'yx.xiaXian': 'Third quarter',
        'yx.eMeiCan': 'Waning waxing',
        'yx.can': 'Waning',
        'yx.xiao': 'Daybreak',
        'yx.hui': 'Obscure',
        'ny.sangZhe': 'Cudrania',
        'ny.baiLa': 'Wax',
        'ny.yangLiu': 'Willow',
        'ny.jinBo': 'Foil',
        'ny.haiZhong': 'Sea',
        'ny.daHai': 'Ocean',
        'ny.shaZhong': 'Sand',
        'ny.luZhong': 'Stove',
        'ny.shanXia': 'Piedmont',
        'ny.daLin': 'Forest',
        'ny.pingDi': 'Land',
        'ny.luPang': 'Roadside',
        'ny.biShang': 'Wall',
        'ny.jianFeng': 'Blade',
        'ny.shanTou': 'Hilltop',
        'ny.fuDeng': 'Light',
        'ny.jianXia': 'Valleyn',
        'ny.tianHe': 'River',
        'ny.chengTou': 'City',
        'ny.daYi': 'Post',
        'ny.chaiChuan': 'Ornaments',
        'ny.quanZhong': 'Spring',
        'ny.daXi': 'Stream',
        'ny.wuShang': 'Roof',
        'ny.piLi': 'Thunderbolt',
        'ny.tianShang': 'Sky',
        'ny.songBo': 'Coniferin',
        'ny.shiLiu': 'Pomegranate',
        'ny.changLiu': 'Flows'
      }
    };

    var _objs = {
      'LunarUtil': LunarUtil,
      'SolarUtil': SolarUtil,
      'TaoUtil': TaoUtil,
      'FotoUtil': FotoUtil,
      'NineStarUtil': NineStarUtil
    };
    var _dictString = {
      'LunarUtil': {
        'TIAN_SHEN_TYPE': {},
        'TIAN_SHEN_TYPE_LUCK': {},
        'XIU_LUCK': {},
        'LU': {},
        'XIU': {},
        'SHA': {},
        'POSITION_DESC': {},
        'NAYIN': {},
        'WU_XING_GAN': {},
        'WU_XING_ZHI': {},
        'SHOU': {},
        'GONG': {},
        'FESTIVAL': {},
        'ZHENG': {},
        'ANIMAL': {},
        'SHI_SHEN': {},
        'XIU_SONG': {}
      },
      'SolarUtil': {
        'FESTIVAL': {}
      },
      'TaoUtil': {
        'BA_HUI': {},
        'BA_JIE': {}
      }
    };
    var _dictNumber = {
      'LunarUtil': {
        'ZHI_TIAN_SHEN_OFFSET': {},
        'CHANG_SHENG_OFFSET': {}
      }
    };
    var _dictArray = {
      'LunarUtil': {
        'ZHI_HIDE_GAN': {}
      }
    };
    var _arrays = {
      'LunarUtil': {
        'GAN': [],
        'ZHI': [],
        'JIA_ZI': [],
        'ZHI_XING': [],
        'XUN': [],
        'XUN_KONG': [],
        'CHONG': [],
        'CHONG_GAN': [],
        'CHONG_GAN_TIE': [],
        'HE_GAN_5': [],
        'HE_ZHI_6': [],
        'SHENGXIAO': [],
        'NUMBER': [],
        'POSITION_XI': [],
        'POSITION_YANG_GUI': [],
        'POSITION_YIN_GUI': [],
        'POSITION_FU': [],
        'POSITION_FU_2': [],
        'POSITION_CAI': [],
        'POSITION_TAI_SUI_YEAR': [],
        'POSITION_GAN': [],
        'POSITION_ZHI': [],
        'JIE_QI': [],
        'JIE_QI_IN_USE': [],
        'TIAN_SHEN': [],
        'SHEN_SHA': [],
        'PENGZU_GAN': [],
        'PENGZU_ZHI': [],
        'MONTH_ZHI': [],
        'CHANG_SHENG': [],
        'HOU': [],
        'WU_HOU': [],
        'POSITION_TAI_DAY': [],
        'POSITION_TAI_MONTH': [],
        'YI_JI': [],
        'LIU_YAO': [],
        'MONTH': [],
        'SEASON': [],
        'DAY': [],
        'YUE_XIANG': []
      },
      'SolarUtil': {
        'WEEK': [],
        'XINGZUO': []
      },
      'TaoUtil': {
        'AN_WU': []
      },
      'FotoUtil': {
        'XIU_27': []
      },
      'NineStarUtil': {
        'NUMBER': [],
        'WU_XING': [],
        'POSITION': [],
        'LUCK_XUAN_KONG': [],
        'YIN_YANG_QI_MEN': [],
        'COLOR': []
      }
    };

    var _updateArray = function(c) {
      var v = _arrays[c];
      var o = _objs[c];
      for (var k in v) {
        var arr = v[k];
        for (var i = 0, j = arr.length; i < j; i++) {
          o[k][i] = arr[i].replace(/{(.[^}]*)}/g, function($0, $1) {
            return _getMessage($1);
          });
        }
      }
    };

    var _updateStringDictionary = function(c) {
      var v = _dictString[c];
      var o = _objs[c];
      for (var k in v) {
        var dict = v[k];
        for (var key in dict){
          var i = key.replace(/{(.[^}]*)}/g, function($0, $1) {
            return _getMessage($1);
          });
          o[k][i] = dict[key].replace(/{(.[^}]*)}/g, function($0, $1) {
            return _getMessage($1);
          });
        }
      }
    };

    var _updateNumberDictionary = function(c) {
      var v = _dictNumber[c];
      var o = _objs[c];
      for (var k in v) {
        var dict = v[k];
        for (var key in dict){
          var i = key.replace(/{(.[^}]*)}/g, function($0, $1) {
            return _getMessage($1);
          });
          o[k][i] = dict[key];
        }
      }
    };

    var _updateArrayDictionary = function(c) {
      var v = _dictArray[c];
      var o = _objs[c];
      for (var k in v) {
        var dict = v[k];
        for (var key in dict){
          var x = key.replace(/{(.[^}]*)}/g, function($0, $1) {
            return _getMessage($1);
          });
          var arr = dict[key];
          for (var i = 0, j = arr.length; i < j; i++) {
            arr[i] = arr[i].replace(/{(.[^}]*)}/g, function($0, $1) {
              return _getMessage($1);
            });
          }
          o[k][x] = arr;
        }
      }
    };

    var _update = function() {
      var c;
      for (c in _arrays) {
        _updateArray(c);
      }
      for (c in _dictString) {
        _updateStringDictionary(c);
      }
      for (c in _dictNumber) {
        _updateNumberDictionary(c);
      }
      for (c in _dictArray) {
        _updateArrayDictionary(c);
      }
    };

    var _setLanguage = function(lang) {
      if (_messages[lang]) {
        _lang = lang;
        _update();
      }
    };

    var _getLanguage = function() {
      return _lang;
    };

    var _setMessages = function(lang, messages) {
      if (!messages) {
        return;
      }
      if (!_messages[lang]) {
        _messages[lang] = {};
      }
      for (var key in messages) {
        _messages[lang][key] = messages[key];
      }
      _update();
    };

    var _getMessage = function(key) {
      var s = _messages[_lang][key];
      if (undefined === s) {
        s = _messages[_defaultLang][key];
      }
      if (undefined === s) {
        s = key;
      }
      return s;
    };

    var _initArray = function(c) {
      var v = _arrays[c];
      var o = _objs[c];
      for (var k in v) {
        v[k].length = 0;
        var arr = o[k];
        for (var i = 0, j = arr.length; i < j; i++) {
          v[k].push(arr[i]);
        }
      }
    };

    var _initDictionary = function(c, type) {
      var v;
      switch(type){
        case 'string':
          v = _dictString[c];
          break;
        case 'number':
          v = _dictNumber[c];
          break;
        case 'array':
          v = _dictArray[c];
          break;
        default:
      }
      var o = _objs[c];
      for (var k in v) {
        var dict = o[k];
        for (var key in dict) {
          v[k][key] = dict[key];
        }
      }
    };

    var _init = function() {
      if (_inited) {
        return;
      }
      _inited = true;
      var c;
      for (c in _arrays) {
        _initArray(c);
      }
      for (c in _dictString) {
        _initDictionary(c, 'string');
      }
      for (c in _dictNumber) {
        _initDictionary(c, 'number');
      }
      for (c in _dictArray) {
        _initDictionary(c, 'array');
      }
      _setLanguage(_defaultLang);
    };
    _init();
    return {
      getLanguage:function(){return _getLanguage();},
      setLanguage:function(lang){_setLanguage(lang);},
      getMessage:function(key){return _getMessage(key);},
      setMessages:function(lang,messages){_setMessages(lang,messages);}
    };
  })();
  return {
    ShouXingUtil:ShouXingUtil,
    SolarUtil:SolarUtil,
    LunarUtil:LunarUtil,
    FotoUtil:FotoUtil,
    TaoUtil:TaoUtil,
    NineStarUtil:NineStarUtil,
    Solar:Solar,
    Lunar:Lunar,
    Foto:Foto,
    Tao:Tao,
    NineStar:NineStar,
    EightChar:EightChar,
    SolarWeek:SolarWeek,
    SolarMonth:SolarMonth,
    SolarSeason:SolarSeason,
    SolarHalfYear:SolarHalfYear,
    SolarYear:SolarYear,
    LunarMonth:LunarMonth,
    LunarYear:LunarYear,
    LunarTime:LunarTime,
    HolidayUtil:HolidayUtil,
    I18n: I18n
  };
});
}

// ---- cnchar 3.2.6 (cnchar.min.js), unchanged; runs on wuvenCnchar.call(global) ----
function wuvenCnchar() {
!function(n,e){"object"==typeof exports&&"object"==typeof module?module.exports=e():"function"==typeof define&&define.amd?define([],e):"object"==typeof exports?exports.cnchar=e():n.cnchar=e()}(this,(function(){return function(n){var e={};function r(o){if(e[o])return e[o].exports;var t=e[o]={i:o,l:!1,exports:{}};return n[o].call(t.exports,t,t.exports,r),t.l=!0,t.exports}return r.m=n,r.c=e,r.d=function(n,e,o){r.o(n,e)||Object.defineProperty(n,e,{enumerable:!0,get:o})},r.r=function(n){"undefined"!=typeof Symbol&&Symbol.toStringTag&&Object.defineProperty(n,Symbol.toStringTag,{value:"Module"}),Object.defineProperty(n,"__esModule",{value:!0})},r.t=function(n,e){if(1&e&&(n=r(n)),8&e)return n;if(4&e&&"object"==typeof n&&n&&n.__esModule)return n;var o=Object.create(null);if(r.r(o),Object.defineProperty(o,"default",{enumerable:!0,value:n}),2&e&&"string"!=typeof n)for(var t in n)r.d(o,t,function(e){return n[e]}.bind(null,t));return o},r.n=function(n){var e=n&&n.__esModule?function(){return n.default}:function(){return n};return r.d(e,"a",e),e},r.o=function(n,e){return Object.prototype.hasOwnProperty.call(n,e)},r.p="",r(r.s=4)}([function(n){n.exports=JSON.parse('{"ai":"0:艾9哎1哀1诶1唉9唉6埃1挨7挨6爱4砹4捱2皑2隘4嗌9嗳9嗳8嗳6嫒4矮3碍4暧4瑷4蔼3锿1噫9癌2霭3娭6","yi":"1:一1乙3义7义9亿4已3弋4刈4忆4艺4仡9以3仪2艾9议4亦4伊1圯2夷2屹4异4衣1钇3佚4医1呓4尾8役4抑4沂2矣3苡3译4诒2邑4佾4依8依6宜2峄4怡2怿4易4绎4诣4迤2饴2驿4咦2咿1奕4姨2弈4疫4羿4舣3荑7蚁3贻2轶4食9倚3悒4挹4益4眙2胰2谊4酏3埸4猗1痍2移2翊4翌4蛇7逸4铱1壹1揖1椅8椅6遗7嗌9意4溢4缢4肄4蛾8裔4颐2旖3漪1疑2瘗4蜴4毅4熠4镒4劓4噫9噫6殪4薏4嶷7翳4翼4臆4彝2癔4镱4黟1懿4祎1燚4昳9乂4","ding":"1:丁6仃1订4叮1玎1町6疔1盯1钉9钉6定4耵1顶3酊8酊6啶4铤9腚4鼎3碇4锭4奵3","zheng":"2:丁6正9正6争9争6证4征1怔9怔6诤9诤6郑4峥1拯3挣9挣6政9政6狰1症9症6钲1睁1铮9铮6筝1蒸1整3鲭6","qi":"1:七1丌2乞3亓2气4讫4企3屺3岂3汔4祁2芑3迄4齐7启3圻7岐2弃4杞3汽4沏1芪2亟9其7奇7妻9妻6歧2泣4祈2俟7契9柒1砌9荠7凄1栖6桤1耆2脐2起3颀2啐5崎2戚1淇2畦2绮3萁2萋1骐2骑2期1棋2欹1欺1琦2琪2祺2缉6葺4蛴2碛4嘁1旗2槭4漆1綦2綮8蜞2稽8蕲2器4憩4蹊6鳍2麒2碁2埼2祇2啟3棨3","nai":"1:乃3奶3艿8氖3佴9奈4哪8柰4耐4萘4鼐4","mie":"2:乜6灭4咩1蔑4篾4蠛4","nie":"2:乜9陧4捏1涅4聂4臬4啮4捻6嗫4镊4镍4颞4蹑4孽4蘖4","jiu":"2:九3久3旧4纠1臼4灸3玖3究1鸠1咎4疚4柩4赳1韭3桕4酒3阄1厩4救4啾1就4揪1湫6舅4僦4鹫4蹴5鬏1","le":"1:了5仂4乐9叻4肋6泐4勒9嘞6鳓4簕4玏4饹5","liao":"2:了8辽2尥4疗2钌9钌8料4聊2僚2寥2廖4撂4蓼8嘹2寮2撩7撩9撩8撩6潦7獠7缭2燎7燎9燎8镣4鹩2瞭9瞭8","er":"0:二4儿2尔3而2耳3佴9迩3洱3贰4饵3珥3铒9铒8鸸2鲕2","ren":"1:人2亻2刃4仁2壬2认4仞4任7任9纫4妊4忍3轫4韧4饪4荏3衽4葚9稔3","ru":"1:入4如2汝3乳3洳4茹2辱3铷2溽4缛4蓐4褥4儒2嚅2孺2濡2薷2襦2蠕2颥2","fan":"1:凡2反3犯4帆1泛4返3饭4矾2范4贩4钒2畈4烦2袢7梵4番6幡1樊2蕃6蕃7燔2繁7翻1藩1蹯2蘩2璠2","po":"1:叵3朴9朴6钋1陂6坡1泊6泼1迫9珀4破4钷3婆2笸3粕4颇1鄱2魄9皤2繁7","bo":"1:伯7孛7驳2帛2拨1泊7波1勃2柏7柏9玻1亳2剥6般6趵6钵1钹2铂2饽1啵5啵6脖2舶2菠1博2渤2跛3鹁2搏2鲅6箔2膊5膊7魄7播1蕃6踣2薄7薄9擘4檗4簸9簸8礴2卜5僰2","pa":"1:叭6扒7帕4怕4杷7爬2派6趴1耙7啪1琶2葩1筢2","ba":"1:八1巴1叭9叭6伯9吧6坝4岜1把8把9芭1拔2杷9爸4茇2疤1钯3捌1笆1粑1罢9耙9菝2跋2靶9靶8鲅9魃2霸4灞4扒6吧5罢5","jiong":"2:冂1炅8迥3扃1炯3窘3囧3","gei":"1:给8","xi":"1:习2夕1兮1戏9汐1西1吸1希1系9饩4昔1析1矽1穸1细4郄4洗8茜6郗1唏1奚1席2息1栖6浠1牺1玺3徙3悉1惜1欷1淅1烯1硒1菥1袭2觋2铣8阋4喜3晰1犀1稀1粞1翕1腊6舄4舾1葸3隙4媳2溪1皙1禊4裼6锡1僖1屣3熄1熙1蓰3蜥1嘻1嬉1膝1樨1歙6熹1禧3羲1螅1褶7隰2檄2蟋1蹊6醯1曦1鼷1晞1窸1潟4娭6囍3","ji":"1:辑2箕1几8几6己3及2计4讥1击1叽1记4饥1乩1伎4吉2圾1岌2机1汲2玑1级2纪9纪8肌1芨1齐9即2妓4忌4技4极2矶1系9芰4际4鸡1亟7佶2其6剂4奇6季4虮3咭1哜4急2挤3既4洎4济9济8笈2给8荠9迹4革7剞1唧1姬1屐1疾2积1笄1继4脊3觊4偈9基1寂4寄4悸4掎3祭9绩4嵇1戟3戢2棘2殛2犄1缉6赍1集2嫉2嵴2楫2畸1蒺2蓟4跻1麂3暨4跽4霁4鲚4畿1瘠2稷4稽6蕺2鲫4齑1冀4墼1激1髻4羁1藉7骥4籍2鱀4錤1漈4","kan":"1:凵3刊1坎3侃3看9看6砍3莰3龛1勘1堪1戡1槛8阚4瞰4磡4","dao":"1:刀1叨6忉1导3氘1岛3到4倒8倒9帱9捣3悼4焘9盗4祷3道4稻4蹈3纛4捯2","diao":"2:刁1叼1鸟8吊4钓4凋1调9掉4铞4铫9貂1碉1雕1鲷1屌3","li":"1:力4历4厉4礼3立4吏4丽7丽9利4励4呖4坜4李3沥4苈4里3例4戾4枥4疠4隶4俐4俚3俪4厘2栎9疬4荔4轹4郦4哩5哩6哩8娌3栗4梨2狸2猁4砺4砾4离2莅4莉4逦3骊2鬲9唳4犁2理3笠4粒4粝4蛎4傈4喱2痢4詈4跞9锂3雳4鹂2溧4漓2缡2蓠2蜊2嫠2璃2鲡2鲤3黎2澧3篥4篱2罹2藜2醴3黧2蠡7蠡8鳢3琍2栃4","pao":"1:刨7抛1咆2庖2泡9泡6狍2炮9炮7疱4袍2匏2脬1跑7跑8","bao":"1:勹1包1刨9报4孢1宝3抱4苞1饱3保3炮6胞1鸨3剥6豹4趵9堡8葆3煲1雹2鲍4龅1褓3暴9褒1薄7瀑9曝9爆4","bi":"1:匕3币4比3必4毕4闭4吡8妣3庇4芘9彼3泌9畀4哔4毖4秕3荜4贲9陛4俾3毙4狴4秘9笔3舭3荸2铋4婢4庳4敝4萆4弼4愎4筚4逼1滗4痹4睥9蓖4裨9跸4辟9鄙3弊4碧4箅4蔽4鼻2壁4嬖4篦4薜4避4濞4臂9髀4璧4襞4","can":"1:灿4参6残2蚕2惨3惭2掺9骖1孱9粲4餐1璨4黪3","shen":"2:什7申1伸1沈3身1参6呻1审3绅1肾4诜1哂3甚7甚9矧3神2胂4娠1砷1莘6谂3婶3深1渖3渗4葚9慎4椹9蜃4糁6燊1珅1屾1榊0","shi":"2:十2士4尸1什7氏9世4仕4史3失1市4矢3石7示4师1式4似9时2识7豕3事4使3侍4势4始3实2虱1视4试4诗1饰4驶3室4屎3峙9恃4拭4拾7施1是4柿4炻2狮1蚀2贳4适4食7埘2舐4莳7莳9轼4逝4铈4匙5弑4殖5湿1谥4释4嗜4筮4蓍1嘘6誓4酾6鲥2噬4鲺1螫9奭4","guang":"2:广8光1犷3咣1桄9桄6胱1逛4洸1","an":"0:厂6广6安1犴9岸4按4俺3案4桉1氨1胺9埯3庵1谙1铵3揞3暗4鹌1鞍1黯4垵3","zhang":"2:丈4仉1长8仗4帐4张9张6杖4胀4账4涨8涨9章1掌3鄣1障4嫜1嶂4幛4彰1漳1獐1樟1璋1瘴4蟑1","chang":"2:厂8长7伥1场7场8怅4肠2苌2昌1畅4尝2昶3倘7倡9倡6鬯4偿2唱4娼1常2徜2惝8猖1菖1阊1敞3嫦2裳7氅3鲳1","cha":"2:叉6叉7叉9叉8汊4岔4杈9杈6刹9衩8衩9诧4咤9姹4差9差6查7茬2茶2喳6插1搽2猹7馇1楂7槎7察2碴7碴6锸1嚓6檫2镲3査2剎4","ci":"1:次4此3伺9词2刺9刺6兹7呲1差6祠2茈7茨2瓷2疵1赐4慈2辞2磁2雌2鹚2糍2","si":"1:厶1巳4丝1司1四4寺4死3汜4伺9似9兕4姒4祀4私1厕5咝1泗4饲4驷4俟9思6食9鸶1笥4耜4斯1缌1蛳1嗣4肆4厮1锶1嘶1撕1澌1偲6","you":"1:又4尢7友3尤2右4幼4由2优1有8有9佑4卣3忧1攸1犹2邮2酉3侑4呦1油2囿4宥4幽1柚7柚9疣2诱4莜2莠3莸2铀2悠1蚰2蚴4铕3游2釉4鱿2猷2牖3蝣2蝤7繇7黝3鼬4祐4","mei":"1:每3没7妹4枚2玫2昧4眉2美3袂4浼3莓2梅2谜9媒2媚4寐4嵋2湄2猸2楣2煤2酶2镁3镅2魅4鹛2霉2糜7","wan":"1:万9丸2纨2芄2完2宛3玩2弯1剜1挽3晚3莞8顽2婉3惋3烷2绾3脘3菀8湾1琬3皖3腕4畹3碗3蔓9蜿1豌1","mo":"1:万8无7末4没9抹9抹8殁4沫4茉4陌9冒9脉9秣4莫9袜9谟2嫫2寞4摸1漠4蓦4貊4馍2摹2模7膜2麽2嘿9墨4摩7瘼4镆4磨7磨9默4嬷2貘4蘑2魔2耱4","san":"1:三1伞3叁1参6散9散8毵1糁8馓3","shang":"2:上9上8伤1汤6尚4垧3殇1晌3商1绱4觞1赏3墒1熵1裳5","ge":"1:个9个8戈1仡6各9各8合8圪1纥6疙1咯6虼4阁2革7哥1哿3格7格6胳7胳6鬲7盖8硌9舸3袼1铬4鸽1割1搁7搁6葛7葛8蛤7隔2嗝2塥2歌1搿2膈2镉2骼2饹6","ya":"1:丫1牙2疋3轧9亚4伢2压9压6厌6吖6讶4呀6岈2芽2迓4押1哑8哑6垭4娅4砑4鸦1桠1氩4琊2蚜2鸭1崖2涯2痖3揠4雅8雅6睚2衙2呀5","shuo":"3:妁4烁4说6朔4铄4硕4搠4蒴4槊4","tuo":"2:讬1乇1托1驮7佗7佗6妥3陀2坨2拓9拖1沱2驼2柁2柝4说6砣2鸵2唾4庹3脱1椭3跎2酡2箨4魄9橐2鼍2託1","me":"1:么0","ye":"1:也3业4叶9曳4爷2邪7页4冶3邺4夜4耶7耶6咽9拽9晔4烨4掖9掖6揶2液4谒4野3铘2椰1腋4噎6靥4","xiang":"2:乡1向4芗1享3详2降7响3巷9庠2相9相6项4饷3香1祥2厢1象4湘1缃1翔2葙1飨3像4想3鲞3橡4箱1蟓4襄1骧1镶1","chu":"2:亍4出1刍2处8处9初1助7怵4杵3绌4除2畜9础3储3厨2楮3滁2锄2搐4楚3蜍2褚8触4雏2樗1憷4橱2黜4躇2蹰2矗4俶9岀1","yu":"1:于2与7与9与8予7予8肀4玉4驭4伛3吁9吁6宇3屿3纡1羽3聿4芋4迂1余2妤2妪3欤2汩9谷9饫4於6盂2育9臾2郁4雨9雨8鱼2俞2俣3昱4狱4禹3禺7禺9竽2舁2语9语8圄3娱2峪4浴4狳2谀2钰4预4馀2圉3域4尉9庾3欲4淤1渔2菀9菸1萸2谕4阈4隅2雩2喁7喻4寓4嵛2御4愉2揄2渝2粥9腴2裕4逾2遇4鹆4愈4愚2榆2煜4瑜2瘀1瘐3蓣4虞2觎2誉4毓4窬2舆2蔚9蜮4熨9窳3蝓2豫4龉3燠4鹬4鬻4彧4畬7瑀3玙2堉4","kui":"2:亏1归9岿1奎2悝1傀3匮4盔1逵2隗7馗2喟4喹2愦4愧4揆2溃4葵2蒉4馈4暌2窥1跬3魁2睽2篑4聩4蝰2夔2","wang":"1:亡7尢6王7王9妄4网3忘4汪1往3旺4枉3罔3惘3望4辋3魍3","wu":"1:亡7兀9兀6乌9乌6五3勿4午3无7毋2务4戊4阢4仵3伍3圬1污1邬1吴2吾2呜1坞4妩3庑3忤3怃3杌4芜2芴9迕3巫1於6武3物4侮3屋1诬1误4钨1唔2恶9恶6悟4捂3梧2浯2晤4焐4牾3婺4痦4骛4蜈2雾4鹉3寤4舞3鹜4鋈4鼯2鹀2","shao":"2:勺2少3芍7劭4杓7邵4绍4苕7哨4捎9捎6梢1烧1稍9稍6筲1艄1蛸6韶2潲4鞘6","qian":"2:千1欠9欠5仟1阡1扦1纤9芊1迁1佥1岍1芡4浅8肷3钎1前2牵1茜9荨7钤2倩9悭1虔2钱2钳2铅6乾2堑4掮2嵌4椠4犍7谦1愆1慊9签1遣3骞1搴1歉4箝2潜2谴3缱3褰1黔2","wei":"1:卫4囗2为7为9韦2未4伟3伪3危1圩7位4围2尾8帏2沩2纬3苇3违2闱2味4委8委6炜8玮3威1洧3畏4胃4娓3桅2涠2诿3軎4偎1唯2尉9帷2惟2维2萎3谓4逶1隈1隗8喂4崴6嵬2渭4猥3猬4葳1遗9微1煨1痿3艉3韪3潍2蔚9鲔3慰4薇1魏4巍1韡3暐3","kou":"1:口3叩4扣4抠1芤1眍1寇4筘4蔻4","tu":"1:土3凸1吐9吐8秃1兔4图2钍3突1徒2涂2荼7途2堍4屠2菟7菟9酴2","da":"1:大9打7打8达2妲2怛2沓7哒1耷1惮7笪2搭1答7答6嗒6瘩7褡1靼2鞑2疸5瘩5跶2","dai":"1:大9歹3代4呆1呔6岱4甙4绐4迨4骀9带4待9待6怠4殆4玳4贷4埭4袋4逮9逮8傣3戴4黛4","nü":"1:女3钕3恧4衄4","zi":"1:子9子8仔8仔6字4自4吱6姊3孜1甾6兹6咨1姿1秭3籽3耔3茈8恣4笫3赀1资1梓3淄1渍4眦4缁1谘1孳1嵫1滋1粢1紫3辎1滓3觜6訾8訾6趑1锱1龇1髭1鲻1孖6嗞1","jie":"2:孑2介4节7节6讦2价5价9阶1劫2戒4疖1芥9姐3届4杰2诘2拮2洁2界4疥4皆1结7结6诫4借4家5桀2桔7蚧4偈7婕2捷2接7接6秸1喈1嗟1揭1街1颉2楷6睫2解9解8骱4截2碣2竭2鲒2羯2藉9劼2毑3堺4","jue":"2:孓2决2诀2抉2角7珏2绝2觉7倔7倔9崛2掘2桷2脚7觖2厥2阙7劂2谲2噘1撅1獗2蕨2噱7橛2爵2镢2蹶2嚼7矍2鳜7爝2攫2","cun":"1:寸4存2忖3村1皴1蹲7邨1","xiao":"2:小3孝4肖9肖6枭1削6哓1枵1骁1哮4宵1效4晓3校9消1笑4绡1逍1啸4崤2淆2萧1硝1销1筱3蛸6潇1箫1霄1魈1嚣6咲4鸮1","chuan":"3:巛1川1传7舛3串9氚1钏4穿1舡2船2喘3遄2椽2","gong":"1:工1廾3弓1公1功1共9共8共6巩3红6攻1汞3贡4供9供6肱1宫1拱3恭1珙3蚣1躬1龚1觥1赣9斤1","jin":"1:巾1仅9仅8今1钅1尽9尽8劲9妗4近4进4卺3金1津1矜6荩4衿1晋4浸4烬4紧3赆4堇3筋1缙4禁9禁6谨3锦3靳4廑8馑3槿3瑾3觐4噤4襟1浕4琎1","gan":"1:干9干6甘1奸6旰4杆8杆6肝1坩1泔1矸1秆3绀4苷1柑1竿1疳1赶3酐1敢3淦4尴1感8澉3橄3擀3赣9","nüe":"2:疟9虐4","yao":"1:幺1夭6爻2吆1尧2约6妖1侥7杳3疟9肴2咬3姚2荛7药4要9要6轺2钥9珧2窈3舀3陶7窑2铫7崾3谣2徭2摇2腰1遥2瑶2鹞4徼6邀1繇7曜4鳐2耀4垚2","cai":"1:才2材2财2采9采8彩3猜1菜4裁2睬3蔡4踩3採3偲6","fa":"1:乏2发6发9伐2法3垡2珐4罚2阀2砝3筏2","fei":"1:馡1飞1发9妃1吠4芾9废4怫9沸4狒4肥2肺4非1费4匪3诽3啡1悱3淝2绯1菲8菲6扉1斐3腓2痱4榧3翡3蜚8蜚6镄4篚3霏1鲱1騑1","ma":"1:马3吗7吗8妈1犸3杩4玛3抹6码3蚂9蚂8蚂6骂4唛4麻7麻6摩6蟆2吗5嘛0孖6","bu":"1:不4卟3布4步4补3怖4钚4哺3埔9捕3逋1部4钸1埠4晡1堡8瓿4簿4醭2卜8咘4埗4佈4","gai":"1:丐4改3芥9该1陔1垓1钙4赅1盖9溉4戤4概4","chou":"2:丑3仇7抽1俦2帱7臭9惆2绸2畴2愁2稠2筹2酬2瞅3踌2瘳1雠2","zhuan":"3:专1传9沌9转9转8砖1啭4赚9撰4篆4颛1馔4","zhong":"2:中6中9仲4众4忪6忠1终1肿3盅1种9种8重9钟1冢3舯1衷1锺1踵3螽1塚3","feng":"1:丰1凤4风6风9风8冯7讽3沣1奉4枫1封1疯1砜1俸4峰1逢2唪3烽1葑9葑6锋1缝7缝9蜂1酆1峯1","dan":"1:丹1旦4石9但4单6担9担6诞4眈1胆3疸8耽1郸1啖4弹9惮9掸8淡4聃1萏4蛋4殚1氮4赕3瘅9瘅6箪1儋9儋6澹9疍4","shan":"2:山1讪4闪3汕4删1杉6芟1单9姗1疝4苫9苫6衫1钐9钐6陕3栅6珊1舢1剡9扇9扇6掸9掺8掺6善4禅9跚1骟4煽1鄯4潸1缮4嬗4擅4膳4膻1赡4蟮4鳝4","zhi":"2:之1支1止3氏6卮1只8只6汁1执2旨3至4芝1吱6址3志4忮4纸3芷3识9豸4侄2制4帙4帜4枝1治4炙4直2知1祉3织9织6肢1质4郅4咫3峙9指3枳3栀1栉4祗1胝1轵3陟4值2挚4桎4秩4脂1致4贽4轾4埴2掷4痔4窒4职2趾3鸷4彘4智4植2殖7滞4痣4絷2蛭4跖2骘4黹3稚4置4酯3雉4摭2蜘1徵3膣4觯4踬4踯2製4","shu":"2:书1殳1术9戍4抒1束4纾1叔1枢1沭4述4姝1树4竖4倏1恕4殊1秫2荼6孰2庶9梳1淑1菽1属8暑3疏1舒1赎2黍3摅1数9数8毹1署3腧4输1鼠3塾2墅4漱4蜀3澍4熟7蔬1薯3曙3","yun":"1:云2允3匀2孕4员7员9狁3纭2芸7芸9运4昀2郓4恽4郧2陨3晕9晕6耘2殒3酝4愠4氲1筠7韫4韵4熨9蕴4赟1鋆2贇1","xia":"2:下4吓9匣2侠2呷6狎2峡2柙2狭2虾6夏4假7唬9硖2厦9葭7遐2暇2瑕2辖2瞎1罅4霞2黠2","he":"1:禾2合7吓9纥7何7何9诃1劾2呵6和7和9河2曷2贺4阂2害7核7盍2荷7荷9涸2盒2菏2喝6喝9颌2鹄9嗬1貉7阖2褐4赫4鹤4翮2壑4龢2饸2","hu":"1:互4户4乎1冱4戏6虍1囫2护4沪4芴6呼1和7岵4弧2忽1怙4戽4狐2虎9虎8浒8烀1祜4胡2轷1壶2核7笏4唬8唿1惚1扈4斛2瓠4湖2猢2琥3葫2雇9鹄7煳2瑚2滹1鹕2鹘7槲2糊7糊9糊6蝴2醐2觳2鹱4鄠4","jing":"1:井3阱3刭3劲9京1净4弪4径9径6泾1经9经6肼3茎1迳4胫4颈8荆1痉4竞4婧4惊1旌1竟4菁1敬4景3晶1腈1靓9睛1粳1靖4儆3兢1境4獍4精1静4憬3镜4鲸1警3璟3","kang":"1:亢4伉4扛7抗4闶4炕9钪4康1慷1糠1","ze":"1:仄4则2侧9咋7择7昃4泽2责7迮2啧2帻2笮7舴2箦2赜2","pu":"1:仆7仆6攴1攵1扑1朴8匍2圃3埔8浦3莆2脯7菩2堡9普3葡2铺9铺6溥3蒲2谱3噗1暴9氆3璞2濮2镤2镨3瀑9曝9蹼3","qiu":"2:仇7丘1囚2犰2求2虬2邱1龟6泅2俅2秋1酋2逑2球2蚯1赇2巯2湫6遒2楸1裘2蝤7糗3鼽2鳅1萩1","reng":"1:仍2扔1艿9","cong":"1:从2丛2匆1囱1苁1枞6淙2琮2葱1骢1璁1聪1","lun":"1:仑2伦2论7论9囵2抡7抡6沦2纶7轮2","cang":"1:仓1伧6沧1苍1舱1臧7藏7","yuan":"2:元2员7园2沅2芫7远3苑4鸢1垣2怨4爰2院4冤1原2圆2垸4眢1袁2鸳1渊1媛7媛9掾4援2缘7缘9鼋2塬2源2猿2瑗4愿4箢1辕2圜7橼2螈2贠2","liu":"2:六9刘2陆9柳3浏2流2留2琉2绺3硫2锍3旒2溜9溜6碌9遛7遛9馏7馏9骝2榴2熘1瘤2镏7镏9鹨4鎏2","lu":"1:六9卢2卤3庐2芦2陆9垆2录4泸2炉2虏3栌2胪2轳0赂4辂4鸬2掳3渌4绿9舻2逯4颅2鹿4禄4鲁3碌9路4鲈2漉4蓼9噜1戮4撸1辘4橹3氇0潞4璐4簏4镥3鹭4麓4露9勠4蕗4甪4","na":"1:内9那9那6呐9纳4肭4南6哪9哪8娜9衲4钠4拿2捺4镎2","nei":"1:内9那9哪8馁3","gang":"1:冈1刚1扛6岗9岗8岗6杠9杠6纲1肛1缸1钢9钢6罡1港3筻4戆9","rong":"1:冗3戎2肜2狨2绒2茸2荣2容2嵘2溶2蓉2榕2熔2蝾2融2镕2","xiong":"2:凶1兄1匈1芎1汹1胸1雄2熊2","fen":"1:分9分6份4吩1坟2汾2纷1芬1奋4忿4氛1玢6粉3偾4酚1愤4棼2焚2粪4鲼4鼢2瀵4棻1","qie":"2:切9切6且8伽7妾4怯4茄7砌9窃4挈4惬4慊9箧4锲4趄9","juan":"2:卷9卷8倦4娟1捐1桊4涓1狷4绢4隽9圈9圈6眷4鄄4鹃1锩3镌1蠲1劵4","quan":"2:劝4犬3全2权2券9卷7诠2泉2畎3荃2悛1拳2辁2圈6痊2绻3铨2筌2蜷2醛2鬈2颧2圏1佺2","ban":"1:办4半4阪3伴9坂3扮4扳6拌9板3版3绊4钣3班1舨3般6颁1斑1搬1瘢1癍1瓣4","gou":"1:勾9勾6句6佝1沟1岣3构4狗3苟3诟4购4垢4枸8枸6钩1够4笱3缑1媾4彀4遘4觏4篝1鞲1","hua":"2:化9化6划7划9华7华9华6花1画4话4哗7哗6砉6骅2桦4铧2滑2猾2鲑7嬅4","pi":"1:匹3丕1庀3皮2仳3圮3吡8否8屁4批1纰7纰6芘7邳1陂7坯1披1枇2毗2砒1疲2蚍2被6郫2铍7铍6陴2啤2埤7埤9淠4琵2痞3脾2媲4睥9裨7辟9罴2蜱2僻4劈8劈6噼1擗3甓4貔2癖3譬4霹1鼙2","ou":"0:区6讴1呕3怄4沤9沤6欧1殴1瓯1鸥1偶3耦3藕3","qu":"1:区6去4曲8曲6劬2岖1苣8诎1驱1取3屈1朐2祛1鸲2娶3渠2蛆6躯1蛐1趋1阒4蕖2觑4趣9磲2璩2龋3瞿2蘧2麴1黢1氍2癯2衢2蠼2","sa":"1:卅4仨1洒3飒4脎4萨4撒8撒6","sheng":"2:升1圣4生1声1牲1省8胜4乘9晟4眚3渑7盛9笙1绳2剩4甥1嵊4昇1陞1","bian":"2:卞4弁4边1忭4汴4苄4贬3便9变4扁8砭1窆3匾3笾1缏9编1遍4煸1碥3褊8蝙1辨4辩4辫4鳊1鞭1釆4","pian":"2:片9片6便7扁6骈2胼2偏1谝3缏7骗4犏1褊7篇1翩1蹁2","a":"0:吖6阿6阿9阿8呵6啊6啊7啊8啊9腌6锕1嗄7呵5啊5","e":"0:厄3讹2扼3苊3阿6轭3俄2垩3哦7娥2婀1屙1峨2恶9恶8胺8莪2饿4谔3鄂3阏8愕3萼3遏9遏8锇2鹅2腭3蛾7锷3鹗3颚4额2噩3鳄3呃4噁2","ting":"1:厅1汀1廷2听1町6亭2庭2挺3烃1莛2梃9梃8停2铤8婷2艇3葶2蜓2霆2珽3","shuang":"3:双1泷6爽6爽8霜1孀1","tian":"2:天1田2佃7忝3恬2殄3畋2钿7掭4添1甜2腆3嗔7填2阗2舔3湉2畑2","tai":"1:太4台7台6呔8汰4邰2态4抬2肽4苔7苔6骀7炱2胎1钛4泰4酞4跆2鲐2薹2","fu":"1:呒3夫7夫6父9父8讣4付4弗2伏2凫2妇4负4佛7呋1孚7孚6扶2抚3甫3芙2芾7附4咐4府3怫7拂2拊3斧3服7服9绂2绋2肤1苻2阜4驸4俘2复4氟2祓2罘2茯2赴4郛2俯3浮2砩2莩7蚨2釜3副4匐2桴2涪2符2脯8艴2菔2袱2趺1辅3麸1傅4富4幅2稃1腑3赋4跗7跗6滏3福2缚4腹4蜉2辐2鲋4孵1腐3赙4幞2敷1蝠2蝮4鳆4黻2覆4馥4黼3頫3巿2復4","ao":"0:夭8凹1岙4坳4拗9拗8袄3敖2傲4奥4媪3嗷2廒2獒2遨2骜4熬7熬6澳4懊4翱2聱2螯2嚣7鏊4鳌2鏖2","kong":"1:孔3空6空9空8倥1恐3崆1控4箜1","yin":"1:尹3引3印4因1阴1吟2吲3圻7饮9饮8茚4垠2姻1洇1胤4茵1荫4音1殷6氤1狺2蚓3寅2淫2铟1银2隐3喑1堙1鄞2夤2窨9龈2瘾3霪2","che":"2:尺8车6彻4扯3坼4砗1掣4撤4澈4","chi":"2:尺8叱4斥4吃1弛2池2驰2赤4迟2饬4侈3坻7茌2齿3持2炽4哧1翅4耻3蚩1鸱1匙7敕4眵1笞1豉3啻4傺4嗤1媸1痴1墀2瘛4褫3踟2篪2螭1魑1呎3","tun":"1:屯7氽3吞1囤7饨0豚2褪9暾1臀2","zhun":"2:屯6肫1窀1准3谆1","hai":"1:亥4还7咳7咳6孩2骇4害9氦4海3胲3嗨6骸2醢3","huan":"2:幻4欢1奂4还7环2郇7宦4洹2唤4换4桓2浣4涣4眩9患4焕4萑2逭4痪4缓3豢4漶4锾2鲩4圜7寰2擐4缳2獾1鬟2鹮2嬛2","nian":"2:廿4年2念4拈1埝4捻8粘7辇3鲇2蔫1辗8撵3碾3鲶2黏2","kai":"1:开1忾4凯3剀3垲3恺3铠3慨3揩1蒈3锎1楷8锴3闿3","xin":"1:心1囟4忻1芯9芯6辛1昕1欣1信4莘6衅4锌1新1歆1薪1镡2馨1鑫1炘1","shou":"2:手3守3收1寿4受4狩4首3兽4售4授4绶4瘦4熟7艏3","zha":"2:扎7扎6乍4札2轧7吒1诈4咋9咋6闸2咤9柞4查6栅9炸7炸9眨3哳1痄4砟3蚱4铡2喋7喳6揸1渣1猹6楂6槎9榨4蜡9齄1","za":"1:扎6匝1杂2咂1咋8拶6砸2","wen":"1:文2刎3问4免9吻3汶9纹2闻2紊3蚊2阌2温1雯2瘟1稳3璺4榅1","men":"1:门2们0扪2汶7闷6闷9钔2焖4懑4","dou":"1:斗9斗8抖3豆4钭3陡3蚪3读9逗4都6兜1渎9痘4窦4蔸1篼1吋4","fang":"1:方1仿8访3邡1防2坊7坊6妨2彷8纺3芳1房2放4枋1肪2钫1舫3鲂2昉3","ri":"1:日4","yue":"2:曰1月4乐9刖4约6岳4哕8栎9说9钥9悦4钺4阅4跃4粤4越4樾4龠4瀹4玥4戉4","mu":"1:木4仫4母3目4牟9亩3沐4牡3坶4姆3拇3牧4苜4姥8毪2莫9钼4募4墓4幕4睦4慕4模7暮4穆4","mao":"1:毛2卯3矛2峁3泖3牦2茂4茅2茆7茆8冒9昴3贸4旄7旄9耄4铆3猫6猫7袤4帽4瑁4锚2瞀4貌4髦2蝥2懋4蟊2冇3","shui":"3:水3说9谁7税4睡4","huo":"2:火3和9或4货4活2钬3获4祸4惑4耠1锪1夥3劐1霍4豁7豁9豁6镬4嚯4攉1藿4蠖4伙3和7和5漷3","zhua":"3:爪8抓1挝6","pang":"1:乓1仿7彷7庞2胖9逄2旁7滂1膀7膀6磅7耪3螃2","pan":"1:爿2伴9判4扳6拌9拌6拚9泮4叛4盼4胖7畔4般7袢9盘2番6潘1磐2蹒2蟠2攀1襻4槃2","niu":"2:牛2妞1忸3扭3狃3纽3拗9钮3","wa":"1:瓦9瓦8佤3哇6娃2挖1洼1娲1袜9蛙1腽4哇5","jian":"2:见9戋1件4囝8奸6尖1坚1歼1间6间9建4拣3枧3浅6肩1艰1饯4俭3剑4柬3牮4茧3荐4贱4健4兼1捡3涧4监9监6笕3舰4减3剪3检3渐9渐6笺1菅1谏4趼3楗4毽4湔1溅9溅6犍6睑3硷3缄1腱4裥3践4锏9锏8搛1煎1简3缣1蒹1谫3鉴4键4僭4戬3槛9碱3箭4翦3踺4鲣1鹣1謇3蹇3鞯1","xian":"2:见9仙1先1纤6县9岘4氙1苋4闲2冼3弦2现4祆1线4贤2限4咸2宪4显3洗8涎2籼1险3娴2猃3莶1蚬3陷4掀1舷2衔2铣8馅4痫2筅3羡4鹇2嫌2献4腺4跣3跹1酰1锨1鲜8鲜6暹1藓3燹3霰4","bei":"1:贝4北3呗5孛9狈4邶4陂6卑1备4杯1背9背6钡4倍4悖4被9悲1惫4焙4辈4碑1碚4蓓4鹎1褙4臂5鞴4鐾4","ju":"1:矩3车6且6句9巨4讵4局2拒4苣9具4咀8居1拘1柜8沮9沮8炬4狙1苴6驹1举3枸8莒3钜4俱4倨4剧4桔7疽1惧4据9据6掬1菊2蛆6距4椐1犋4琚1趄6锔7锔6飓4榉3榘3裾1锯4雎1龃3窭4聚4屦4踞4橘2踽3遽4鞠1鞫1醵4焗2泃1","shuan":"3:闩1拴1栓1涮4","dui":"2:队4对4兑4怼4堆1敦9碓4憝4镦9","ping":"1:冯7平2乒1评2凭2坪2苹2俜1屏7枰2娉6瓶2萍2鲆2","bing":"1:丙3冰1并9并6兵1邴3秉3屏8屏6柄3炳3饼3病4绠8摒4禀3槟6昺3","dong":"1:东1冬1动4冻4侗9咚1岽1垌9峒9恫9栋4氡1洞4胨4胴4鸫1硐4董3懂3","zai":"1:仔8再4在4灾1甾6哉1宰3栽1载9载8崽3","ta":"1:沓5遢5遢9他1它1她1拓9沓9挞4闼4趿1铊1塔3嗒9塌1溻1榻4漯9踏9踏6獭3蹋4鳎3遝4","tong":"1:仝2同7同9佟2彤2侗7侗8垌7峒7恫6恸4统3茼2捅3桐2砼2通9通6桶3铜2痛4童2筒3嗵1酮2僮7潼2瞳2曈2樋1","ling":"1:姈2令7令9令8另4伶2灵2呤7呤9囹2岭3泠2苓2柃2玲2瓴2凌2铃2陵2棂2绫2羚2翎2聆2菱2蛉2领3棱7零2龄2鲮2酃2","lan":"1:兰2岚2拦2栏2烂4览3婪2揽3缆3阑2榄3滥4蓝2漤3罱3谰2澜2褴2懒3斓2篮2镧2","ran":"1:冉3苒3染3蚺2然2髯2燃2","ce":"1:册4侧9厕9恻4测4策4","xie":"2:写8写9叶7协2血3邪7些1泄4泻4绁4胁2卸4契9挟2屑4偕2斜2械4谐2亵4渫4谢4携2楔1歇1解9榍4榭4鲑7勰2撷2缬2蝎1鞋2廨4懈4獬4薤4邂4燮4瀣4蟹4躞4","jia":"2:加1甲3价9夹7夹6伽6佳1岬3茄6迦1郏2驾4架4枷1浃1珈1胛3荚2家6恝2痂1贾9贾8钾3假8假9戛2笳1袈1铗2葭6蛱2跏1颊2嫁4嘉1嘏8瘕3稼4镓1","mai":"1:劢4买3迈4麦4卖4脉9荬3埋7霾2","hui":"2:卉4汇4会9回2戏6灰1讳4炜6诙1咴1哕9恢1挥1洄2浍9绘4茴2荟4虺8虺6诲4恚4悔3晖1桧9烩4珲6贿4堕6彗4晦4秽4喙4惠4缋4蛔2辉1毁3睢6慧4蕙4麾1徽1隳1蟪4翚1","ka":"1:卡8佧3咔8咔6咖6咯8胩3喀1","qia":"2:卡8洽4掐1袷1葜1髂4恰4","gu":"1:古3估9估6汩8诂3谷8呱6咕1固4姑1孤1沽1股3苦8故4牯3轱1骨8骨6家6罟3贾8钴3顾4鸪1崮4梏4牿4菇1菰1蛄8蛄6蛊3觚1辜1酤1雇9鹄8毂8毂6痼4锢4鼓3嘏8箍1鹘7鲴4臌3瞽3堌4","tao":"1:叨6讨3洮2逃2套4桃2涛1弢1绦1陶7啕2掏1淘2焘6萄2滔1韬1鼗2饕1","jiao":"2:叫4艽1交1角8佼3侥8郊1姣1娇1峤9挢3浇1狡3绞3茭1觉9饺3骄1校9胶1轿4较4教9教6皎3矫7矫8脚8铰3搅3椒1湫8焦1窖4蛟1剿8敫3跤1僬1酵4鲛1噍4蕉6徼9徼8徼6缴8礁1鹪1醮4嚼7嚼9滘4漖4藠4","ke":"1:可8可9克4壳7刻4呵6坷8坷6岢3苛1咳7客4恪4柯1珂1科1轲1疴1课4钶1氪4蚵1骒4棵1渴3缂4颏1嗑4溘4稞1窠1锞4颗1瞌1磕1蝌1髁1","zhe":"2:折7折6这9者3柘4哲2浙4着5辄2蛰2蜇7蜇6褚8谪2锗3摺2蔗4遮1磔2赭3褶8辙2鹧4螫6喆2","she":"2:叶9厍4舌2设4佘2折7社4舍8舍9拾9射4涉4奢6猞1蛇7赊1赦4揲7畲1慑4摄4滠4歙9麝4畬6","hao":"1:号9号7好8好9昊4郝3浩4皋7耗4蚝2毫2皓4嗥2蒿1貉7豪2镐9嚆1薅1嚎2壕2濠2颢4灏4","tan":"1:叹4坍1坛2忐3坦3昙2贪1炭4袒3谈2郯2钽3弹7探4毯3覃7摊1滩1痰2锬2碳4谭2潭7瘫1澹7檀2倓2怹1","wai":"1:外4歪6歪8崴8","yang":"1:央1仰8扬2羊2阳2杨2炀7炀9佯2怏4泱1疡2养3徉2殃1洋2恙4样4氧3烊7烊9秧1鸯1痒3蛘2漾4鞅9鞅6旸2飏2垟2","ben":"1:夯9本3坌4奔9奔6苯3贲6畚3笨4锛1犇1","tou":"1:头5头7投2透4偷1骰2","nu":"1:奴2努3呶8孥2弩3驽2怒4胬3","ning":"1:宁7宁9佞4咛2拧7拧9拧8泞4狞2柠2聍2甯2凝2","zhu":"2:主9主8宁9术7伫4朱1竹2住4助9苎4侏1拄3杼4注4竺2诛1贮4邾1驻4柚7柱9柱8洙1炷4祝9茱1株1烛2珠1疰4诸1逐2庶9渚3猪1舳5著4蛀4铢1属8煮3筑4蛛1铸4瘃2褚8槠1潴1箸4翥4嘱3橥1麈3瞩3躅7註4","gui":"2:宄3归6圭1轨3妫1庋3龟6刽4刿4匦3柜9炅9炔9规1诡3癸3皈1贵4闺1鬼3桂4桧9硅1晷3瑰1跪4鲑6簋3鳜9珪1","ga":"1:尕3轧7夹6旮1钆2伽6尬4呷6咖6尜2嘎8嘎6噶2","kao":"1:尻1考3拷3栲3烤3铐4犒4靠4","ni":"1:尼7尼8伲9伲8你3拟3呢7坭2妮1怩2泥7泥9昵4逆4倪2匿4铌2旎3猊2溺9睨4腻4霓2鲵2嶷9","zuo":"2:左3佐3作9作6坐4阼4怍4昨2祚4胙4唑4座4做4笮7琢7嘬6撮8","qiao":"2:巧3乔2壳9侨2俏4峤7荞2诮4峭4悄8悄6桥2窍4硗1雀8雀6愀3翘7翘9跷1劁7劁6敲1谯7谯9锹1憔2撬4蕉7鞒2樵2橇1缲1鞘9瞧2硚2","shuai":"3:帅4甩3衰1率9摔1蟀4","hong":"1:弘2讧4红7宏2闳2泓2轰1哄9哄8哄6洪2荭2虹2訇1烘1鸿2蕻7蕻9薨1黉2翃2竑2鋐2","di":"1:氐8氐6地9低1弟4狄2诋3邸3坻8底8抵3的7的9籴2迪2帝4柢3娣4敌2涤2砥3荻2递4笛2第4羝1谛4堤1提6棣4睇4缔4蒂4觌2嘀7嘀6嫡2滴1碲4翟7骶3镝7镝6頔2菂4啲1","de":"1:地5底5的5得7得5锝2德2徳2嘚6","min":"1:民2皿3闵3岷2抿3泯3玟2苠2黾8珉2闽3悯3敏3缗2愍3鳘3旻2慜3旼2","pie":"2:氕1苤3撇8撇6瞥1","yong":"1:永3用4佣9佣6甬3咏3拥1泳3俑3勇3涌8痈1邕1庸1恿3喁7蛹3雍1墉1慵1踊3壅1镛1臃1鳙1饔1埇3","han":"1:汉4邗2汗7汗9犴6含7含9旱4罕3邯2函2顸1悍4捍4晗2涵2焊4焓2菡4蚶1喊3寒2酣1韩2感9颔4撖4憨1憾4撼4翰4鼾1瀚4","xuan":"2:玄2县7轩1券9泫4宣1炫4绚4选3痃2眩9铉4悬2旋7旋9谖1喧1揎1渲4萱1暄1楦4煊1漩2碹4儇1璇2镟4癣3瑄1玹2禤1烜3","gua":"2:瓜1刮1卦4呱8呱6诖4剐3挂4胍1栝6鸹1褂4寡3","dian":"2:电4佃9甸4阽9典3坫4店4垫4点8点5玷4钿9惦4掂1淀4奠4殿4滇1碘3踮3靛4颠1癜4簟4巅1癫1槙1","bai":"1:白2百3伯8呗9佰3败4陌8拜4柏8捭3掰1摆3稗4栢3","xue":"2:穴2学2削6泶2谑4雪3靴1踅2噱7薛1鳕3","rang":"1:让4嚷8嚷6壤3攘3禳2瓤2穰7穰8","xun":"1:训4讯4寻2巡2旬2汛4迅4驯4询2郇7勋1峋2徇4恂2洵2荀2荤6荨7逊4埙1殉4浚9巽4循2熏9熏6窨6鲟2潭7蕈4獯1薰1曛1醺1浔2珣2","mang":"1:邙1忙2芒2氓7盲2茫2莽3硭2漭3蟒3","qiong":"2:邛2穷2穹2茕2筇2琼2蛩2跫2銎1","kuang":"2:邝4匡1圹4夼3纩4况4旷4狂2矿4诓1哐1诳2贶4框4眶4筐1","niao":"2:鸟8尿9茑3袅3脲4溺9嬲3","nong":"1:农2弄9侬2哝2浓2脓2","long":"1:龙2弄9陇3咙2垄3垅3拢3泷7茏2栊2珑2胧2砻2笼7笼8聋2隆2癃2窿2","cheng":"2:丞2成2呈2承2枨2诚2城2柽1乘7埕2秤9秤6称6称9逞3骋3盛7蛏1铖2铛6惩2程2裎7裎8塍2酲2噌6撑1樘6澄7橙2瞠1珵2澂2","deng":"1:邓4灯1登1等3戥3凳4噔1嶝4澄9瞪4磴4镫4簦1蹬9蹬6","diu":"2:丢1铥1","gen":"1:亘4艮9艮8哏7茛4根1跟1","chan":"2:产3忏4单7觇1谄3婵2掺6谗2铲3阐3孱7搀1禅7蒇3馋2缠2蝉2廛2潺2骣3澶2冁3蟾2颤9羼4躔2產3瀍2浐3襜1","zhan":"2:蘸4占9占6斩3沾1战4栈4毡1展3旃1盏3站4崭3粘6绽4湛4搌3詹1辗8谵1瞻1颤9佔4霑1","ang":"0:仰7昂2肮6盎4","kuai":"2:会9块4快4侩4郐4哙4浍9狯4脍4筷4蒯3","chen":"2:伧5尘2臣2忱2沉2辰2陈2抻1衬4宸2称9郴1龀4晨2谌2琛1趁4嗔6榇4碜3谶4","chong":"2:充1冲9冲6虫2忡1宠3种7茺1重7涌6崇2舂1铳4憧1艟1翀1","guan":"2:关1观9观6串9纶6官1贯4冠9冠6矜6倌1莞8莞6惯4掼4涫4馆3棺1管3盥4鳏1灌4鹳4罐4","xing":"1:兴9兴6刑2行7邢2饧2形2杏4陉2姓4幸4性4型2星1省8荇4荥7悻4硎2惺1猩1腥1醒3擤3","hang":"1:夯6行7行9吭7沆4杭2炕6肮7巷9绗2桁7珩7航2颃2","jun":"1:军1君1均1龟6俊4郡4钧1峻4捃4浚9隽9骏4皲1菌9菌6竣4筠6麇6珺4埈4","dang":"1:凼4当6当9宕4砀4挡9挡8荡4党3档4菪4裆1铛6谠3氹4","lie":"2:列4劣4冽4咧5咧9洌4埒4烈4捩4猎4裂8裂9趔4躐4鬣4","chuang":"3:创9创6闯3床2怆4疮1窗1幢7","yan":"1:厌9延2闫2严2妍2芫7言2阽7兖3奄3岩2沿2炎2俨3咽9咽6埏2彦4恹1研7研9砚4衍3剡8唁4宴4晏4殷6烟1盐2胭1艳4铅7验4偃3厣3崦1掩3淹1焉1眼3谚4郾3阉1阎2阏6堰4湮1焰4焱4琰3筵2腌6蜒2雁4滟4罨3鄢1嫣1演3酽4谳4颜2餍4魇3燕9燕6赝4檐2鼹3龑3棪3","xu":"1:吁6圩6旭4许3序4盱1诩3叙4恤4洫4浒8砉6胥1须1徐2栩3畜9勖4绪4续4虚1酗4婿4溆4絮4煦4蓄4嘘6蓿0需1墟1糈3醑3顼1谞1欻6","ming":"1:名2命4明2鸣2茗2冥2铭2溟2酩3暝2瞑2螟2洺2","hou":"1:后4吼3侯7侯9厚4後4逅4候4喉2堠4猴2鲎4瘊2篌2糇2骺2垕4","lü":"1:吕3驴2侣3律4闾2捋8旅3虑4偻8率9稆3绿9铝3屡3氯4缕3榈2滤4膂3褛3履3","nan":"1:囝6囡1男2南7难7难9赧3喃2楠2腩3蝻3","tuan":"2:团2抟2彖4湍1疃3","zhen":"2:圳4贞1阵4诊3针1侦1枕3帧1浈1珍1胗8胗6轸3鸩4振9振9朕4桢1畛3疹3真1砧1祯1赈4斟1椹6溱6甄1缜3蓁1榛1稹3箴1镇4震4臻1","zhuang":"3:壮4妆1庄1状4奘8桩1装1僮9幢9撞4戆9","su":"1:夙4苏1诉4肃4俗2涑4素4速4宿9粟4谡4酥1嗉4塑4愫4溯4稣1僳4缩9蔌4觫4簌4窣1甦1","xiu":"2:休1朽3秀4岫4修1咻1庥1绣4羞1臭9袖4宿9宿8鸺1锈4嗅4溴4貅1馐1髹1琇4脩1","kua":"2:夸1侉3垮3挎4胯4跨4","sun":"1:孙1狲1荪1损3笋3隼3飧1榫3","zhai":"2:宅2侧6择7责9债4斋1柴9窄3砦4祭9寨4摘1翟7瘵4","sui":"2:岁4尿6虽1祟4绥2荽0谇4眭1隋7隋6随2遂7遂9睢6碎4粹9隧4濉1燧4穗4邃4髓3","zhou":"2:州1纣4舟1肘3诌1周1咒4妯2宙4帚3绉4昼4洲1祝9胄4荮4轴7轴9皱4调6酎4啁6舳9粥6碡0繇9骤4籀4","qing":"1:庆4苘3青1顷3亲9氢1轻1倩9倾1卿1请3圊1情2清1晴2氰2箐4綮9蜻1擎2檠2磬4鲭6罄4謦3黥2","quxu":"3:戌1","kuo":"2:扩4括4栝9蛞4阔4廓4","sao":"1:扫9扫8埽4嫂3搔1骚1瘙4缫1燥9臊4鳋1","zao":"1:早3灶4皂4枣3蚤3唣4造4凿2遭1噪4澡3燥9糟1藻3躁4","la":"1:旯2垃1拉7拉8拉6剌7剌9砬2啦6喇7喇8喇6腊9落9瘌4蜡9辣4癞9邋1啦5","piao":"2:朴7莩8殍3票9票6剽1嘌9嘌6嫖2漂9漂8漂6缥8缥6骠9飘1瓢2瞟3螵1","sha":"2:杀1杉6沙9沙6纱1刹6砂1莎6唼4啥2奢7挲6铩1厦9痧1傻3嗄9歃4煞9煞6裟1噎6鲨1霎4","cuan":"2:汆1窜4撺1篡4镩9镩6攒7蹿1爨4","tang":"1:汤9汤6帑3倘8唐2烫4堂2惝8淌3铴9铴6傥3棠2塘2搪2溏2瑭2耥3樘7羰1膛2趟9趟6躺3糖2螗2镗7镗6螳2醣2蹚1","pin":"1:牝4拚6贫2品3姘1拼1娉9嫔2榀3聘4频2颦2","mou":"1:牟7侔2哞1某3眸2谋2蛑2缪7鍪2","mi":"1:米3糸4汨4芈3宓4弥2泌9觅4咪8咪6弭3祢2迷2敉3秘9脒3密4猕2眯7眯8眯6谜7幂4谧4嘧4蜜4醚2糜7縻2麋2靡7靡8蘼2沕4","fou":"1:缶3否8","lao":"1:老3劳2牢2佬3姥8络9唠7唠9崂2捞1栳3涝7涝9烙9铑3痨2落9铹2耢4酪4潦7潦9潦8獠8醪2","lei":"1:耒3肋9泪4诔3垒3类4勒5勒6累7累9累8雷7雷9嘞5嫘2漯8缧2酹4磊3擂7擂9蕾3儡7儡8檑4镭2羸2罍2","rou":"1:肉4柔2揉2糅2蹂2鞣2","sai":"1:思6塞9塞6腮1赛4噻1鳃1","se":"1:色9涩4啬4铯4塞9瑟4穑4","shai":"2:色8晒4筛1酾6","que":"2:芍9却4炔6缺1悫4雀9确4阕4阙9阙6鹊4榷4瘸2","du":"1:芏4妒4杜4肚9肚8度9毒2独2笃3读7都6堵3渎7椟2渡4牍2犊2赌3嘟1督1睹3镀4黩2髑2蠹4","duo":"2:多1夺2朵3驮8剁3咄1沲3哆1哚3垛8垛8度7铎2堕8缍3舵3惰4裰1跺3躲3踱2掇1","heng":"1:行7亨1恒2哼1桁7珩7横7横9衡2蘅2姮2恆2","ne":"1:讷4那9呐9呢5哪7","song":"1:讼4宋4忪6怂3松1诵4送4凇1悚3耸3颂4崧1淞1菘1竦3嵩1","guo":"2:过9过6呙1国2果3埚1涡6郭1崞1帼2掴2猓1椁3聒1锅1蜾3蝈1裹3虢2馘2粿3馃3囯2","nuo":"2:那7娜7挪2诺4喏9傩2搦4锘4懦4糯4","bang":"1:邦1帮1绑3旁9梆1浜1蚌9傍4棒4谤4蒡4榜9榜8膀9膀8磅9镑4","ruan":"2:阮3朊3软3","liang":"2:两3良2亮4俩8凉7凉9莨7谅4梁2辆4晾4椋2量7量9靓9粮2粱2墚2踉7踉9魉3樑2","luan":"2:乱4卵3娈2孪2峦2挛2栾2鸾2脔2滦2銮2","ti":"1:体8体6屉4剃4荑7倜4剔1悌4涕4绨7绨9逖4惕4梯1啼2提7替4缇2锑1鹈2裼9踢1题2蹄2醍7醍8嚏4俶9","fo":"1:佛7","mian":"2:免8沔3勉3眄3面4娩3眠2冕3渑8绵2棉2湎3缅3腼3","leng":"1:冷3塄2愣4棱6楞7楞9","bie":"2:别7别9憋1瘪8瘪6蹩2鳖1","lin":"1:吝4邻2拎1林2临7临9赁4啉7啉9淋7淋9琳2粼2蔺4凛3嶙2遴2廪3懔3膦4辚2霖2檩3瞵2磷2鳞2躏4麟2璘2","qin":"1:吣4沁4芩2芹2亲6侵1矜7钦1秦2衾1揿4琴2禽2覃7锓3勤2嗪2寝3溱7廑7噙2擒2檎2螓2琹2","dun":"1:吨1囤9沌9炖4盹3盾4砘4钝4趸3顿4敦6遁4墩1礅1镦6蹲6惇1","keng":"1:吭6坑1铿1","shun":"2:吮3顺4舜4瞬4","chao":"2:吵8吵6抄1怊1炒3钞1晁2耖4巢2绰6朝7焯6超1剿6嘲7潮2","zhao":"2:爪8召4兆4找3诏4钊1招1沼3昭1赵4笊4啁6着7着6朝6棹4照4罩4肇4嘲6曌4炤4","chui":"3:吹1垂2炊1陲2捶2棰2椎7槌2锤2","gao":"1:告4杲3诰4郜4皋6羔1高1锆4搞3缟3槁3槔1睾1膏9膏6稿3镐8篙1糕1藁3","qiang":"2:呛9呛6抢8抢6羌1戕1戗9戗6枪1炝4将6羟3跄9跄6强7强8腔1蜣1锖1墙2嫱2蔷2锵1樯2襁3镪8镪6","jiang":"2:匠4江1讲3降9奖3姜1将9将6洚4绛4茳1桨3浆1豇1强9蒋3酱4僵1犟4缰1耩3礓1糨4疆1","kun":"1:困4坤1昆1悃3捆3阃3琨1锟1髡1醌1鲲1堃1崑1焜1","huai":"2:坏4怀2徊2淮2槐2踝2","zhui":"3:坠4隹1追1缀4骓1惴4椎6缒4锥1赘4","lian":"2:奁2连2帘2怜2练4炼4恋4涟2莲2敛3殓4琏3脸3联2裢2裣3链4廉2楝4潋4蔹3鲢2濂2臁2镰2蠊2","miao":"2:妙4庙4杪3苗2眇3秒3喵1描2淼3渺3缈3瞄2鹋2缪9藐3邈3","ceng":"1:层2曾7噌6蹭4","cen":"1:岑2参6涔2","ku":"1:库4刳1苦8枯1绔4哭1堀1喾4裤4窟1酷4骷1","ying":"1:应9应6迎2英1茔2映4盈2荥7荧2郢3莹2莺1婴1萤2营2萦2瑛1硬4颍3媵4楹2滢2蓥2颖2嘤1撄1潆2缨1罂1蝇2影3樱1璎1嬴2瘿3鹦1膺1赢2鹰1瀛2","te":"1:忑4忒9特4铽4慝4","tui":"2:忒6退4推1煺4腿3蜕4颓2褪9","wo":"1:我3沃4肟4卧4挝6倭1涡6莴1喔1幄4握4渥4硪4窝1蜗1斡4龌4","rao":"1:扰3娆7娆8绕4荛7饶2桡2","geng":"1:更9更6庚1哽3埂3绠8耕1耿3梗3颈8赓1鲠3羹1","biao":"2:杓6表3彪1标1飑1髟1婊3裱3骠6膘1瘭1镖1飙1飚1鳔4镳1","tiao":"2:条2佻1苕7迢2挑8挑6祧1调7眺4窕3笤2粜4跳4龆2蜩2髫2鲦2","lai":"1:来7来6崃1徕7徕6涞1莱1赉2睐2铼1赖2濑2癞7籁2","pei":"1:沛4佩4呸1帔4胚1旆4配4陪2培2赔2辔4锫2裴2醅1霈4珮4","zhuo":"3:灼2卓2拙1茁2斫2浊2倬1捉1桌1浞2诼2酌2啄2涿1着7焯6琢7禚2缴7擢3濯2镯2躅7叕2","chun":"2:纯2春1唇2莼2淳2椿1鹑2蝽1醇2蠢3","zong":"1:纵4宗1枞6总3偬3综6棕1腙1粽4踪1鬃1","huang":"2:肓1恍3皇2荒1晃9晃8凰2谎3隍2黄2徨2惶2慌8慌6湟2遑2幌3煌2潢2璜2篁2蝗2癀2磺2簧2蟥2鳇2","rui":"2:芮4枘4蚋4锐4瑞4睿4蕊3蕤2叡4","zu":"1:诅3足2阻3卒7组3苴6俎3祖3租1族2菹1镞2","zou":"1:走3邹1驺1奏4诹1陬1揍4鄹1鲰1","zhei":"2:这9","run":"1:闰4润4","sang":"1:丧9丧6桑1嗓3搡3磉3颡3","guai":"2:乖1怪4拐3","chai":"2:侪2拆6钗1差9差6虿4柴7豺2瘥9","shua":"3:刷9刷6耍3唰1","cu":"1:卒9徂2促4殂2猝4粗1酢4蔟4趣9醋4簇4蹙4蹴9","ha":"1:呵6哈9哈8哈6虾7铪1蛤7","nao":"1:呶7闹4垴3恼3挠2孬1脑3淖4硇2铙2猱2蛲2瑙3","zui":"2:咀6最4罪4觜8蕞4醉4嘴3","meng":"1:孟4氓7黾8虻2勐3梦4猛3萌2盟2蒙7蒙8蒙6锰3甍2艋3蜢3瞢2朦2檬2懵3礞2艨2蠓3濛2獴3","tie":"2:帖9帖8帖6贴1铁3萜1餮4","peng":"1:怦1抨1朋2砰1堋2捧3烹1彭2棚2硼2碰4蓬2鹏2嘭1澎2篷2膨2蟛2芃2椪4","suo":"2:所3唆1唢3娑1索3莎6挲6桫1梭1琐3睃1锁3嗍1嗦0羧1蓑1缩6","ca":"1:拆6嚓6擦1礤3","pai":"1:拍1迫8哌4派9俳2徘2排7排8湃4牌2蒎4","hun":"1:昏1诨3浑7浑8荤6珲7婚1混7混8阍1馄2溷3魂2溷4棍9","luo":"2:泺4罗2咯9洛4络9荦4骆4倮3捋6烙9珞4猡2硌9脶2萝2逻2椤2落9落6跞9裸3锣2摞4漯9箩2雒4骡2瘰3镙2螺2蠃3蠡7啰5啰7啰6","bin":"1:玢6宾1彬1傧1斌1摈4滨1缤1槟6殡4膑4镔1濒1豳1髌4鬓4","weng":"1:瓮4翁1嗡1蓊3蕹4","ken":"1:肯3垦3恳3啃3裉4","yo":"1:育6哟5哟6唷1","re":"1:若8热4喏8惹3","ruo":"2:若9偌4弱4箬4叒4","zhuai":"3:转7拽9拽6","die":"2:迭2垤2爹1瓞2谍2喋7堞2揲7耋2跌1叠2牒2碟2蝶2蹀2鲽2昳7","lang":"1:郎2朗3浪4狼2莨7莨9阆4啷1廊2琅2榔2稂2锒2蒗4螂2崀4塱3蓢3","lou":"1:陋4娄2偻7喽5喽7嵝3搂8搂6蒌2楼2漏4瘘4镂4篓3耧2蝼2髅2露9","zang":"1:驵3奘9脏9脏6赃1葬4臧6藏9","lia":"2:俩8","lo":"1:咯5","zan":"1:咱2拶8昝3暂4糌1赞4錾4簪1攒8瓒4趱3","hen":"1:哏8很3恨4狠3痕2","zen":"1:怎3谮4","duan":"2:段4断4短3缎4椴4煅4端1锻4簖4","beng":"1:泵4甭2迸4蚌9崩1绷9绷8绷6嘣1甏4蹦4","pen":"1:盆2喷9喷6湓2","cao":"1:草3曹2嘈2漕2槽2操1糙1艚2螬2","pou":"1:剖1掊7掊8裒2","cuo":"2:厝4挫4措4脞3嵯2搓1痤2矬2锉4错4瘥7磋1撮6蹉1鹾2","sou":"1:叟8叟6嗖1搜1溲1馊1飕1嗽4嗾3瞍3锼1艘1螋1擞9擞8薮3","o":"0:哦7噢1","man":"1:埋7曼4蛮2满3谩7谩9墁4幔4慢4漫4缦4蔓7蔓9馒2熳4瞒2螨3镘4鞔2颟1鳗2嫚9嫚6","kuan":"2:宽1款3髋1","nen":"1:恁4嫩4","en":"0:恩1摁4蒽1","suan":"2:狻1蒜4算4酸1","teng":"1:疼2腾2誊2滕2藤2","neng":"1:能2","cui":"2:脆4啐9崔1悴4淬4萃4毳4催1瘁4摧1榱1粹9翠4璀3","gun":"1:衮3绲3棍9辊3滚3磙3鲧3","shei":"2:谁7","zei":"1:贼2","qun":"1:逡1裙2群2麇7","zuan":"2:钻9钻6赚9缵3纂3攥4躜1","cou":"1:凑4楱4腠4辏4","chuai":"3:啜9揣9揣8揣6搋1嘬9膪4踹4","chuo":"3:啜9辍4踔1龊4戳1绰9绰5","dei":"1:得8嘚6","nin":"1:您2","lüe":"2:掠4略4锊4","zeng":"1:综9曾6锃4增1憎1缯9缯6甑4赠4罾1","zun":"1:尊1撙3遵1樽1鳟1","sen":"1:森1","hei":"1:黑1嗨6嘿6","ng":"0:嗯9嗯7嗯8","n":"0:嗯7嗯8嗯9","dia":"2:嗲3","nuan":"2:暖3","miu":"2:谬4缪9","seng":"1:僧1","niang":"2:娘2酿4孃2嬢2","nou":"1:耨4","nang":"1:曩3囊7囊6馕7馕8囔1攮3齉4","den":"1:扥4扽4","tei":"1:忒6","rua":"2:挼2","nun":"1:黁2","eng":"0:鞥1","chua":"3:欻6"}')},function(n){n.exports=JSON.parse('{"0":"","1":"一乙","2":"丁七乃乜九了二人亻儿入八冂几凵刀刁力勹匕十厂厶又卜乂","3":"万丈三上下丌个丫丸久乇么义乞也习乡亍于亏亡亿兀凡刃勺千卫叉口囗土士夕大女子孑孓寸小尢尸山巛川工己已巳巾干幺广廾弋弓才门飞马与之及","4":"不丐丑专中丰丹为乌书予云互亓五井亢什仁仂仃仄仅仆仇仉今介仍从仑仓允元公六兮内冈冗凤凶分切刈劝办勾勿匀化匹区卅升午卞厄厅历友双反壬天太夫夭孔少尤尹尺屯巴币幻廿开引心忆戈户手扎支攴攵文斗斤方无日曰月木欠止歹殳毋比毛氏气水火爪父爻爿片牙牛犬王瓦肀艺见计订讣认讥贝车邓长闩队韦风乏以巨巿冇","5":"讬且丕世丘丙业丛东丝主乍乎乐仔仕他仗付仙仝仞仟仡代令仨仪仫们兄兰冉册写冬冯凸凹出击刊刍功加务劢包匆北匝卉半卟占卡卢卮卯厉去发古句另叨叩只叫召叭叮可台叱史右叵叶号司叹叻叼叽囚四圣处外央夯失头奴奶孕宁它宄对尔尕尻尼左巧市布帅平幼庀弁弗弘归必忉戊戋扑扒打扔斥旦旧未末本札术正母氐民氕永汀汁汇汉灭犯犰玄玉瓜甘生用甩田由甲申电疋白皮皿目矛矢石示礼禾穴立纠艽艾艿节讦讧讨让讪讫训议讯记轧边辽邗邙邛邝钅闪阡阢饥驭鸟龙印戉氹奵","6":"丞丢乒乓乔乩买争亘亚交亥亦产仰仲仳仵件价任份仿企伉伊伍伎伏伐休众优伙会伛伞伟传伢伤伥伦伧伪伫佤充兆先光全共关兴再军农冰冱冲决凫凼刎刑划刖列刘则刚创劣动匈匠匡华协危压厌厍吁吃各吆合吉吊同名后吏吐向吒吓吕吖吗囝回囟因囡团在圩圪圬圭圮圯地圳圹场圾壮夙多夷夸夹夺夼奸她好妁如妃妄妆妇妈字存孙宅宇守安寺寻导尖尘尥尧尽屹屺屿岁岂岌州巡巩帆师年并庄庆延廷异式弛当忏忖忙戌戍戎戏成托扛扣扦执扩扪扫扬收旨早旬旭旮旯曲曳有朱朴朵机朽杀杂权次欢此死毕氖氘氽汆汊汐汔汕汗汛汜汝江池污汤汲灯灰爷牝牟犴犷犸玎玑百祁竹米糸纡红纣纤纥约级纨纩纪纫缶网羊羽老考而耒耳聿肉肋肌臣自至臼舌舛舟艮色芄芊芋芍芎芏芑芒芗芝芨虍虫血行衣西观讲讳讴讵讶讷许讹论讼讽设访诀贞负轨达迁迂迄迅过迈邡邢那邦邪邬钆钇闫闭问闯阪阮阱防阳阴阵阶页饧驮驯驰齐似吸芃邨吋贠孖屾叒玏岀甪","7":"两严串丽乱亨亩伯估伲伴伶伸伺伽佃但位低住佐佑体何佗佘余佚佛作佝佞佟你佣佥佧克免兑兕兵况冶冷冻初删判刨利别刭助努劫劬劭励劲劳匣医卣卤即却卵县君吝吞吟吠吡吣否吧吨吩含听吭吮启吱吲吴吵吹吻吼吾呀呃呆呈告呋呐呒呓呔呕呖呗员呙呛呜囤囫园困囱围囵圻址坂均坊坌坍坎坏坐坑块坚坛坜坝坞坟坠声壳奁奂妊妍妒妓妖妗妙妞妣妤妥妨妩妪妫姊姒孚孛孜孝宋完宏寿尬尾尿局屁层岈岍岐岑岔岖岗岘岙岚岛岜希帏帐庇床庋序庐庑库应弃弄弟张形彤彷役彻忌忍忐忑忒志忘忡忤忧忪快忭忮忱忸忻忾怀怃怄怅怆我戒扭扮扯扰扳扶批扼找技抄抉把抑抒抓投抖抗折抚抛抟抠抡抢护报拒拟攸改攻旰旱时旷更杆杈杉杌李杏材村杓杖杜杞束杠条来杨杩极欤步歼每氙氚求汞汨汩汪汰汴汶汹汽汾沁沂沃沅沆沈沉沌沏沐沔沙沛沟没沣沤沥沦沧沩沪泐泛灵灶灸灼灾灿炀牡牢状犹狁狂狃狄狈玖玛甫甬男甸町疔疖疗皂盯矣矶社祀秀私秃究穷系纬纭纯纰纱纲纳纵纶纷纸纹纺纽纾罕羌肓肖肘肚肛肜肝肟肠良芈芘芙芜芟芡芤芥芦芩芪芫芬芭芮芯芰花芳芴芷芸芹芽芾苁苄苇苈苊苋苌苍苎苏苡苣虬补角言证诂诃评诅识诈诉诊诋诌词诎诏译诒谷豆豕豸贡财赤走足身轩轫辛辰迎运近迓返迕还这进远违连迟邑邮邯邰邱邳邴邵邶邸邹邺邻酉里针钉钊钋钌闰闱闲闳间闵闶闷阻阼阽阿陀陂附际陆陇陈陉韧饨饩饪饫饬饭饮驱驳驴鸠鸡麦龟巫囧旸佔飏呎釆佈玙囯沕","8":"姈丧乖乳事些亟享京佩佬佯佰佳佴佶佻佼佾使侃侄侈侉例侍侏侑侔侗供依侠侣侥侦侧侨侩侪侬兔兖其具典冼冽净凭凯函刮到刳制刷券刹刺刻刽刿剀剁剂劾势匦卑卒卓单卖卦卧卷卺厕叁参叔取呢呤呦周呱味呵呶呷呸呻呼命咀咂咄咆咋和咎咏咐咒咔咕咖咙咚咛咝哎囹固国图坡坤坦坨坩坪坫坭坯坳坶坷坻坼垂垃垄垅垆备夜奄奇奈奉奋奔妮妯妲妹妻妾姆始姐姑姓委姗孟孢季孤孥学宓宕宗官宙定宛宜宝实宠审尚居屈屉届岢岣岩岫岬岭岱岳岵岷岸岽岿峁峄帑帔帕帖帘帙帚帛帜幸底庖店庙庚府庞废建弥弦弧弩弪录彼往征徂径忝忠念忽忿态怂怊怍怏怔怕怖怙怛怜怡怦性怩怪怫怯怵怿戕或戗戽戾房所承抨披抬抱抵抹抻押抽抿拂拄担拆拇拈拉拊拌拍拎拐拓拔拖拗拘拙拚招拢拣拥拦拧拨择放斧斩於旺昀昂昃昆昊昌明昏易昔昕昙朊朋服杪杭杯杰杲杳杵杷杼松板构枇枉枋析枕林枘枚果枝枞枢枣枥枧枨枪枫枭柜欣欧武歧殁殴氓氛沓沫沭沮沱沲河沸油治沼沽沾沿泄泅泊泌泓泔法泖泗泞泠泡波泣泥注泪泫泮泯泱泳泷泸泺泻泼泽泾浅炅炉炊炎炒炔炕炖炙炜炝炬爬爸版牦牧物狍狎狐狒狗狙狞玟玢玩玫玮环现瓮瓯甙画甾畀畅疙疚疝疟疠疡的盂盱盲直知矸矽矾矿砀码祆祈祉秆秉穸穹空竺籴线绀绁绂练组绅细织终绉绊绋绌绍绎经绐罔罗者耵耶肃股肢肤肥肩肪肫肭肮肯肱育肴肷肺肼肽肾肿胀胁臾舍艰苑苒苓苔苕苗苘苛苜苞苟苠苤若苦苫苯英苴苷苹苻茁茂范茄茅茆茇茉茌茎茏茑茔茕茚虎虏虮虱表衩衫衬规觅视诓诔试诖诗诘诙诚诛诜话诞诟诠诡询诣诤该详诧诨诩责贤败账货质贩贪贫贬购贮贯转轭轮软轰迢迤迥迦迨迩迪迫迭迮述迳邾郁郄郅郇郊郎郏郐郑郓采金钍钎钏钐钒钓钔钕钗闸闹阜陋陌降限陔陕隶隹雨青非顶顷饯饰饱饲饴驵驶驷驸驹驺驻驼驽驾驿骀鱼鸢鸣黾齿受变弢祎玥旻昇劼昉咘旼劵毑祇叕炘泃佺","9":"临举亭亮亲侮侯侵便促俄俅俊俎俏俐俑俗俘俚俜保俞俟信俣俦俨俩俪俭修兹养冒冠剃削剌前剐剑勃勇勉勋匍南卸厘厚叙叛呲咣咤咦咧咨咩咪咫咬咭咯咱咳咴咸咻咽咿哀品哂哄哆哇哈哉哌响哏哐哑哒哓哔哕哗哙哚哜哝哞哟哪囿型垌垒垓垛垠垡垢垣垤垦垧垩垫垭垮垲垴城埏复奎奏契奕奖姘姚姜姝姣姥姨姹姻姿威娃娄娅娆娇娈娜孩孪客宣室宥宦宪宫封将尜尝屋屎屏峋峒峙峡峤峥峦差巷帝带帧帮幽庠庥度庭弈弭弯彖彦待徇很徉徊律後怎怒思怠急怨总怼恂恃恍恒恢恤恨恪恫恬恸恹恺恻恼恽战扁扃拜括拭拮拯拱拴拶拷拼拽拾持挂指按挎挑挖挝挞挟挠挡挢挣挤挥挪挺政故斫施既昝星映春昧昨昭是昱昴昵昶昼显曷朐枯枰枳枵架枷枸柁柃柄柏某柑柒染柔柘柙柚柝柞柠柢查柩柬柯柰柱柳柽柿栀栅标栈栉栊栋栌栎栏树歪殂殃殄殆殇残段毒毖毗毡氟氡氢泉泵泶洁洄洇洋洌洎洒洗洙洚洛洞津洧洪洫洮洱洲洳洵洹活洼洽派浃浇浈浊测浍济浏浑浒浓浔涎炫炭炮炯炱炳炷炸点炻炼炽烀烁烂烃爰牮牯牲牵狠狡狨狩独狭狮狯狰狱狲玲玳玷玻珀珂珈珉珊珍珏珐珑瓴甚甭畈畋界畎畏疣疤疥疫疬疮疯癸皆皇皈盅盆盈相盹盼盾省眄眇眈眉看眍眨矜矧矩砂砉砌砍砑砒研砖砗砘砚砜砭祓祖祗祚祛祜祝神祠祢禹禺秋种科秒秕秭穿窀突窃窆竖竽竿笃笈类籼籽绑绒结绔绕绗绘给绚绛络绝绞统缸罘罚美羿耍耐耔耷胂胃胄胆背胍胎胖胗胙胚胛胜胝胞胡胤胥胧胨胩胪胫脉舁舡舢舣茈茗茛茜茧茨茫茬茭茯茱茳茴茵茶茸茹茺茼荀荃荆荇草荏荐荑荒荔荚荛荜荞荟荠荡荣荤荥荦荧荨荩荪荫荬荭荮药莒莛虐虹虺虻虼虽虾虿蚀蚁蚂蚤衍衲衽衿袂袄要觇览觉訇诫诬语诮误诰诱诲诳说诵诶贰贱贲贳贴贵贶贷贸费贺贻赳赴赵趴轱轲轳轴轵轶轷轸轹轺轻迷迸迹追退送适逃逄逅逆选逊郗郛郜郝郡郢郦郧酊酋重钙钚钛钜钝钞钟钠钡钢钣钤钥钦钧钨钩钪钫钬钭钮钯闺闻闼闽闾阀阁阂陛陟陡院除陧陨险面革韭音顸项顺须飑飒食饵饶饷饺饼首香骁骂骄骅骆骇骈骨鬼鸥鸦鸨鸩叟恰祐昺垚珅玹洸屌浕浐畑闿咲怹昳陞査洺栃垵炤姮垟恆饹竑剎饸垕","10":"袅乘亳俯俱俳俸俺俾倌倍倏倒倔倘候倚倜借倡倥倦倨倩倪倬倭倮债值倾偌健党兼冢冤冥凄准凇凉凋凌剔剖剜剞剡剥剧勐匪匿卿厝原哥哦哧哨哩哭哮哲哳哺哼哽哿唁唆唇唉唏唐唑唔唛唠唢唣唤唧啊圃圄圆垸埂埃埋埒埔埕埘埙埚壶夏套奘奚姬娉娌娑娓娘娟娠娣娥娩娱娲娴婀孬宰害宴宵家宸容宽宾射屐屑展屙峨峪峭峰峻崂崃席帱座弱徐徒徕恁恋恐恕恙恚恝恣恧恩恭息恳恶悃悄悌悍悒悔悖悚悛悝悟悦悭悯扇拳拿挈挚挛挨挫振挹挽捂捃捅捆捉捋捌捍捎捏捐捕捞损捡换捣效敉敌敖斋料旁旃旄旅旆晁晃晋晌晏晒晓晔晕晖晟朔朕朗柴栓栖栗栝校栩株栲栳样核根格栽栾桀桁桂桃桄桅框案桉桊桌桎桐桑桓桔桕桠桡桢档桤桥桦桧桨桩梃梆殉殊殷毙毪氤氦氧氨氩泰流浆浙浚浜浞浠浣浦浩浪浮浯浴海浸浼涂涅消涉涌涑涓涔涕涛涝涞涟涠涡涣涤润涧涨涩烈烊烘烙烛烟烤烦烧烨烩烫烬热爱爹特牺狳狴狷狸狺狻狼猁猃玺珙珞珠珥珧珩班珲琊瓞瓶瓷畔留畚畛畜疰疱疲疳疴疸疹疼疽疾痂痃痄病症痈痉皋皱益盍盎盏盐监眙眚真眠眢眩砝砟砣砥砧砩砬砰破砷砸砹砺砻砼砾础祟祥祧祯离秘租秣秤秦秧秩秫积称窄窈窍站竞笄笆笊笋笏笑笔笕笫粉粑紊素索紧绠绡绢绣绥绦继绨缺罟罡罢羔羞翁翅耄耆耕耖耗耘耙耸耻耽耿聂胭胯胰胱胲胳胴胶胸胺胼能脂脆脊脍脎脏脐脑脒脓臬臭致舀舐舨航舫般舭舯舰舱艳荷荸荻荼荽莅莆莉莎莓莘莜莞莠莨莩莪莫莰莱莲莳莴莶获莸莹莺莼莽虑虔蚊蚋蚌蚍蚓蚕蚜蚝蚣蚧蚨蚩蚪蚬衄衮衰衷衾袁袍袒袖袜袢被觊请诸诹诺读诼诽课诿谀谁谂调谄谅谆谇谈谊豇豹豺贼贽贾贿赀赁赂赃资赅赆赶起趵趸趿躬軎轼载轾轿辁辂较辱逋逍透逐逑递途逖逗通逛逝逞速造逡逢逦邕部郫郭郯郴郸都酌配酎酏酐酒釜钰钱钲钳钴钵钶钷钸钹钺钻钼钽钾钿铀铁铂铃铄铅铆铈铉铊铋铌铍铎阃阄阅阆陪陬陲陴陵陶陷隼隽难顼顽顾顿颀颁颂颃预饽饿馀馁骊骋验骏高髟鬯鬲鸪鸫鸬鸭鸯鸱鸲鸳鸵鸶龀彧翀珮埇崀俶疍翃珣峯埗埈倓珪娭鸮栢烜託珽脩挼","11":"彪晚梢梧梨龛乾偃假偈偎偏偕做停偬偶偷偻偾偿傀兜兽冕减凑凰剪副勒勖勘匏匐匙匮匾厢厣厩唪唬售唯唰唱唳唷唼唾唿啁啃啄商啉啐啕啖啜啡啤啥啦啧啪啬啭啮啵啶啷啸喏喵圈圉圊埝域埠埤埭埯埴埸培基埽堀堂堆堇堋堍堑堕堵够奢娶娼婆婉婊婕婚婢婧婪婴婵婶孰宿寂寄寅密寇尉屠崆崇崎崔崖崛崞崤崦崧崩崭崮巢帷常帻帼庳庵庶康庸庹庾廊弹彗彩彬得徘徙徜恿悉悠患您悫悬悱悴悸悻悼情惆惊惋惕惘惚惜惝惟惦惧惨惬惭惮惯戚戛扈挲捧捩捭据捱捶捷捺捻掀掂掇授掉掊掎掏掐排掖掘掠探接控推掩措掬掭掮掳掴掷掸掺掼揶敏救敕教敛敝敢斛斜断旋旌旎族晗晡晤晦晨曹曼望桫桴桶桷梁梅梏梓梗梦梭梯械梳梵检棂欲欷殍殒殓毫氪涪涫涮涯液涵涸涿淀淄淅淆淇淋淌淑淖淘淙淝淞淠淡淤淦淫淬淮深淳混淹添清渊渌渍渎渐渑渔渖渗渚渠烯烷烹烽焉焊焐焓焕焖焘爽牾牿犁猊猎猓猕猖猗猛猜猝猞猡猪猫率球琅理琉琏琐瓠甜略畦疵痊痍痒痔痕痖皎皑皲盒盔盖盗盘盛眦眭眯眵眶眷眸眺眼着睁矫砦硅硇硌硎硐硒硕硖硗硭票祭祷祸秸移秽稆窑窒窕竟章笙笛笞笠笤笥符笨笪第笮笱笳笸笺笼笾筇粒粕粗粘粜粝累绩绪绫续绮绯绰绱绲绳维绵绶绷绸绺绻综绽绾绿缀缁缍羚羝羟翊翌翎耜聃聆聊聋职聍胬脖脘脚脞脬脯脱脲脶脸舂舳舴舵舶舷舸船舻艴菀菁菅菇菊菌菏菔菖菘菜菝菟菠菡菥菩菪菰菱菲菸菹菽萁萃萄萆萋萌萍萎萏萑萘萜萝萤营萦萧萨萸著虚蚯蚰蚱蚴蚵蚶蚺蛀蛄蛆蛇蛉蛊蛋蛎蛏衅衔袈袋袤袭袱袷袼裆裉觋觖谋谌谍谎谏谐谑谒谓谔谕谖谗谘谙谚谛谜谝豉豚象赇赈赉赊赦赧趺趼趾跃跄距躯辄辅辆逭逮逯逵逶逸逻郾鄂鄄酗酚酝酞野铐铑铒铕铖铗铘铙铛铜铝铞铟铠铡铢铣铤铥铧铨铩铪铫铬铭铮铯铰铱铲铳铴铵银铷阈阉阊阋阌阍阎阏阐隅隆隈隋隍随隐隗雀雩雪颅领颇颈馄馅馆馗骐骑骒骓骖鸷鸸鸹鸺鸽鸾鸿鹿麸麻黄龚描珺堃產琍崑啰晞谞硚琇焗埼菂採馃偲琎啟啲堌捯珵惇棻堉","12":"亵傅傈傍傣傥傧储傩傲凿剩割募博厥厦厨啻啼啾喀喁喂喃善喇喈喉喊喋喑喔喘喙喜喝喟喧喱喳喷喹喻喽喾嗖嗟堙堞堠堡堤堪堰塄塔壹奠奥婷婺婿媒媚媛媪嫂孱孳富寐寒寓尊就属屡崴崽崾嵇嵋嵌嵘嵛嵝嵫嵬嵯巯巽帽幂幄幅弑强弼彘彭御徨循悲惑惠惩惫惰惴惶惹惺愀愉愎愕愠愣愤愦愧慌慨戟戢扉掌掣掰掾揄揆揉揍揎提插揖揞揠握揣揩揪揭揲援揸揽揿搀搁搂搅搓搔搜搭搽摒敞散敦敬斌斐斑斯普景晰晴晶晷智晾暂暑曾替最朝期棉棋棍棒棕棘棚棠棣森棰棱棵棹棺棼椁椅椋植椎椐椒椟椠椤椭椰楗楮榔欹欺款殖殚殛毯毳毵毽氮氯氰淼渝渡渣渤渥温渫渭港渲渴游渺湃湄湍湎湓湔湖湘湛湟湫湮湾湿溃溅溆溉溲滁滋滑滞焙焚焦焯焰焱然煮牌牍犀犄犊犋犍猢猥猩猬猱猴猸猹猾琚琛琢琥琦琨琪琬琮琰琳琴琵琶琼瑛瓿甥甯番畲畴疏痘痛痞痢痣痤痦痧痨痪痫登皓皖皴睃睇睐睑矬短硝硪硫硬确硷祺禄禅禽稀稂稃程稍税窖窗窘窜窝竣童竦筅等筋筌筏筐筑筒答策筘筚筛筝筵粞粟粢粤粥粪紫絮絷缂缃缄缅缆缇缈缉缋缌缎缏缑缒缓缔缕编缗缘羡翔翕翘耋耠聒联脔脾腆腈腊腋腌腑腓腔腕腙腚腱腴舄舒舜舾艇萱萼落葆葑葙葚葛葜葡董葩葫葬葭葱葳葵葶葸葺蒂蒇蒈蒉蒋蒌蒎蛐蛑蛔蛘蛙蛛蛞蛟蛤蛩蛭蛮蛰蛱蛲蛳蛴蜒蜓街裁裂装裎裒裕裙裢裣裤裥覃觌觚觞詈谟谠谡谢谣谤谥谦谧貂赋赌赍赎赏赐赓赔赕趁趄超越趋跆跋跌跎跏跑跖跗跚跛跞践辇辈辉辊辋辍辎辜逼逾遁遂遄遇遍遏遐遑遒道遗酡酢酣酤酥釉释量铸铹铺铼铽链铿销锁锂锃锄锅锆锇锈锉锊锋锌锍锎锏锐锑锒锓锔锕阑阒阔阕隔隘隙雁雄雅集雇雯雳靓韩颉颊颌颍颏飓飧飨馇馈馊馋骗骘骚骛鱿鲁鲂鹁鹂鹃鹄鹅鹆鹇鹈黍黑黹鼋鼎嗒皙喆犇湉焜圏甦復萩畬琹棪鹀嗞椪翚註堺欻","13":"戡缙催傺傻像剽剿勤叠嗄嗅嗉嗌嗍嗑嗓嗔嗜嗝嗡嗣嗤嗥嗦嗨嗪嗫嗬嗯嗲嗳嗵嗷嘟塌塍塑塘塞塥填塬墓媲媳媵媸媾嫁嫉嫌嫒嫔嫫寝寞尴嵊嵩嵴幌幕廉廒廓彀徭微想愁愆愈愍意愚感愫慈慊慎慑戤戥搋搌搏搐搛搞搠搡搦搪搬携摁摄摅摆摇摈摊摸敫数斟新旒暄暇暌暖暗椴椹椽椿楂楔楚楝楞楠楣楦楫楱楷楸楹楼榀概榄榆榇榈榉榘槌槎槐歃歆歇殿毁毂毹氲溏源溘溜溟溢溥溧溪溯溱溴溶溷溺溻溽滂滇滏滓滔滗滚滟滠满滢滤滥滦滨滩漓漠漭煅煊煌煎煜煞煤煦照煨煲煳煸煺牒犏献猷猿瑁瑕瑗瑙瑚瑜瑞瑟瑰甄畸畹痰痱痴痹痼痿瘀瘁瘃瘅瘐盟睚睛睡睢督睥睦睨睫睬睹瞄矮硼碇碉碌碍碎碑碓碗碘碚碛碜碰禀禁禊福稔稗稚稞稠稣窟窠窥窦筠筢筮筱筲筷筹筻签简粮粱粲粳缚缛缜缝缟缠缡缢缣缤罨罩罪置署群羧耢聘肄肆腠腥腧腩腭腮腰腹腺腻腼腽腾腿舅艄艉蒗蒙蒜蒡蒯蒲蒴蒸蒹蒺蒽蒿蓁蓄蓉蓊蓍蓐蓑蓓蓖蓝蓟蓠蓣蓥蓦蓬虞蛸蛹蛾蜂蜃蜇蜈蜉蜊蜍蜕蜗蜣衙裔裘裟裨裰裱裸裼裾褂褚觎觜解觥触訾詹誉誊谨谩谪谫谬豢貅貉貊赖趑趔跟跣跤跨跪跫跬路跳跷跸跹跺跻躲辏辐辑输辔辞辟遘遛遢遣遥遨鄙鄞鄢鄣酩酪酬酮酯酰酱鉴锖锗锘错锚锛锝锞锟锡锢锣锤锥锦锨锩锪锫锬锭键锯锰锱阖阗阙障雉雍雎雏零雷雹雾靖靳靴靶韪韫韵颐频颓颔颖飕馍馏馐骜骝骞骟骰骱髡魁魂鲅鲆鲇鲈鲋鲍鲎鲐鹉鹊鹋鹌鹎鹏鹑麂鼓鼠龃龄龅龆蜀滘勠瑄嬅漷碁榅窣塱塚鄠瑀榊蓢暐跶","14":"歌獒僖僚僦僧僬僭僮僳儆兢凳劁劂厮嗽嗾嘀嘁嘈嘉嘌嘎嘏嘘嘛嘞嘣嘤嘧塾墁境墅墉墒墙墚夤夥嫖嫘嫜嫠嫡嫣嫦嫩嫱孵察寡寤寥寨屣嶂幔幛廑廖弊彰愿慕慝慢慵慷截戬搴搿摔摘摞摧摭摹摺撂撄撇撖敲斡旖旗暝暧暨榍榕榛榜榧榨榫榭榱榴榷榻槁槊槔槛槟槠模歉殡毓滴滹漂漆漉漏演漕漤漩漪漫漯漱漳漶漾潆潇潋潍潢潴澉煽熄熊熏熔熘熙熬犒獍獐瑭瑶瑷璃甍疑瘊瘌瘕瘗瘘瘙瘟瘥瘦瘩睽睾睿瞀瞅瞍碟碡碣碥碧碱碲碳碴碹磁磋禚稳窨窬窭竭端箅箍箐箔箕算箜箝管箢箦箧箨箩箪箫箬箸粹粼粽精糁綦綮缥缦缧缨缩缪缫罂罱罴翟翠翡翥耥聚肇腐膀膂膈膊膏膑膜臧舆舔舞艋蓰蓼蓿蔌蔑蔓蔗蔚蔟蔡蔫蔷蔸蔹蔺蔻蔼蔽蕖蜘蜚蜜蜞蜡蜢蜥蜩蜮蜱蜴蜷蜻蜾蜿蝇蝈蝉螂裳裴裹褊褐褓褙褛褡褪觏觫誓谭谮谯谰谱谲豪貌赘赙赚赛赫跽踅踉踊踌辕辖辗辣遭遮鄯鄱酲酴酵酶酷酸酹酽酾酿銎銮锲锴锵锶锷锸锹锺锻锼锾锿镀镁镂镄镅阚隧雌雒需霁霆静靼鞅韬韶颗馑馒骠骡骢骶骷髦魃魄魅鲑鲒鲔鲕鲚鲛鲜鲞鲟鹕鹗鹘鹚鹛鹜麽鼐鼻龇龈墟暮槃頔嫚徳嘚粿漈僰漖製槙樋","15":"槭僵僻儇儋凛劈劐勰嘬嘭嘱嘲嘶嘹嘻嘿噌噍噎噔噗噘噙噜噢噶墀增墨墩嬉寮履屦嶙嶝幞幡幢廛影徵德慧慰憋憎憔憧憨憬懂戮摩撅撑撒撕撙撞撤撩撬播撮撰撵撷撸撺擒敷暴暹槲槽槿樊樗樘樟横樯樱橄橡橥毅滕潘潜潦潭潮潲潸潺潼澄澈澌澍澎澜澳熟熠熨熳熵牖獗獠瑾璀璁璇璋璎璜畿瘛瘠瘢瘤瘪瘫瘼瞌瞎瞑瞒瞢碾磅磉磊磐磔磕磙稷稹稻稼稽稿窳箭箱箴篁篆篇篌篑篓糅糇糈糊糌糍缬缭缮缯羯羰翦翩耦耧聩聪膘膛膝膣艏艘蔬蕃蕈蕉蕊蕙蕞蕤蕨蕲蕴蕺虢蝌蝎蝓蝗蝙蝠蝣蝤蝥蝮蝰蝴蝶蝻蝼蝽蝾螋褒褥褫褴觐觑觯谳谴谵豌豫赜赭趟趣踏踔踝踞踟踢踣踩踪踬踮踯踺躺辘遴遵醅醇醉醋醌鋈镆镇镉镊镌镍镎镏镐镑镒镓镔霄震霈霉靠靥鞋鞍鞑鞒题颚颛颜额飘餍馓馔骣骸骺骼髫髯魇鲠鲡鲢鲣鲤鲥鲦鲧鲨鲩鲫鹞鹣鹤麾黎齑龉龊懊镕頫慜樑鋆潟禤噁奭鋐澂","16":"儒冀凝劓嘴噤器噩噪噫噬噱噻噼嚆圜墼壁壅嬖嬗嬴寰廨廪徼憝憩憷憾懈懒懔撼擀擂擅操擎擐擗擞整斓暾樨樵樽樾橇橐橘橙橛橱橹橼檎檠歙殪氅氆氇潞澡澧澶澹激濂濉濑濒熹燃燎燔燕燠燧犟獬獭璞瓢甏甑瘭瘰瘳瘴瘵瘸瘾瘿癀癃盥瞟瞠瞥瞰磨磬磲磺禧穆穑窿篙篚篝篡篥篦篪篮篱篷糕糖糗糙缰缱缲缳缴罹羲翮翰翱耨耩耪聱膦膨膪膳臻蕹蕻蕾薄薅薇薏薛薜薤薨薪薮薯螃螅螈融螓螗螟螨螭螯蟆蟒衡褰褶赝赞赠踱踵踹踽蹀蹁蹂蹄蹉辙辚辨辩遽避邀邂鄹醍醐醑醒醚醛錾镖镗镘镙镛镜镝镞镟隰雕霍霎霏霓霖靛鞔鞘颞颟颠颡飙飚餐髭髹髻魈魉鲭鲮鲰鲱鲲鲳鲴鲵鲶鲷鲸鲺鲻鹦鹧鹨鹾麇麈黉黔默鼽璟赟燊嬛濛璠燚磡窸曌曈錤璘蕗嬢叡霑獴","17":"馡儡嚅嚎嚏嚓壑壕嬲嬷孺嶷徽懋懑懦戴擘擢擤擦曙朦檀檄檐檑檗檩檬濞濠濡濮濯燥燮爵獯璐璨璩甓疃癌癍皤瞧瞩瞪瞬瞳瞵磴磷礁礅穗篼篾簇簋簌簏簖簧糜糟糠縻繁繇罄罅罾羁翳翼膺膻臀臁臂臃臆臊臌艚薰薷薹藁藉藏藐藓螫螬螳螵螺螽蟀蟊蟋蟑蟓蟥襁襄觳謇豁豳貔貘赡赢蹇蹈蹊蹋蹑蹒辫邃邈醢醣鍪镡镢镣镤镥镦镧镨镩镪镫隳霜霞鞠馘骤髀髁魍魏鲼鲽鳃鳄鳅鳆鳇鳊鳋鹩鹪鹫鹬麋黏黛黜黻鼢鼾龋龌龠黝瞭簕","18":"冁嚣彝懵戳曛曜檫瀑燹璧癔癖癜癞瞻瞽瞿礓礞簟簦簪糨翻艟藕藜藤藩蟛蟠蟪蟮襟覆謦蹙蹦蹩躇邋醪鎏鏊镬镭镯镰镱雠鞣鞫鞭鞯颢餮馥髂髅鬃鬈鳌鳍鳎鳏鳐鹭鹰黟黠鼬鹱鹮蹚瀍藠鞥","19":"嚯孽巅攀攉攒曝瀚瀛瀣爆瓣疆癣礤簸簿籀籁缵羸羹艨藻藿蘅蘑蘧蟹蟾蠃蠊蠓蠖襞襦警谶蹬蹭蹯蹰蹲蹴蹶蹼蹿酃醭醮醯鏖镲霪霭靡鞲鞴颤骥髋髌鬏魑鳓鳔鳕鳖鳗鳘鳙麒麓麴黢黼鼗贇韡","20":"璺嚷嚼壤孀巍攘曦瀵瀹灌獾瓒矍籍糯纂耀蘖蘩蠕蠛譬躁躅酆醴醵镳霰颥馨骧鬓魔鳜鳝鳞鳟黥黧黩黪鼍鼯孃鱀龑黁","21":"夔曩灏爝癫礴禳羼蠡蠢赣躏醺鐾露霸霹颦髓鳢麝黯鼙罍","22":"囊懿氍瓤穰耱蘸蘼躐躔镶霾饔饕髑鬻鹳龢","23":"麟攥攫癯罐趱躜颧鬟鼷鼹齄蠲","24":"灞矗蠹衢襻躞鑫囍","25":"鬣馕囔戆攮纛","26":"蠼","27":"","28":"","29":"","30":"爨","31":"","32":"","33":"","34":"","35":"","36":"齉"}')},function(n){n.exports=JSON.parse('{"的":"de","咳":"ké","长":"cháng","广":"guǎng","厂":"chǎng","卜":"bo","无":"wú","蔚":"wèi","压":"yā","扎":"zhā","教":"jiāo","觉":"jiào","虎":"hǔ","熏":"xūn","陶":"táo","子":"zǐ","脯":"fǔ","抹":"mā","食":"shí","鸟":"niǎo","任":"rèn","假":"jiǎ","得":"de","膀":"bǎng","塞":"sāi","红":"hóng","区":"qū","帖":"tiē","提":"tí","汤":"tāng","沓":"tà","悄":"qiāo","落":"luò","分":"fēn","处":"chù","绿":"lǜ","累":"lèi","辟":"bì","苦":"kǔ","被":"bèi","厕":"cè","免":"miǎn","倘":"tǎng","张":"zhāng","哦":"ó","若":"ruò","归":"guī","谷":"gǔ","将":"jiāng","否":"fǒu","约":"yuē","助":"zhù","亲":"qīn","降":"jiàng","读":"dú","角":"jiǎo","呢":"ne","哪":"nǎ","秘":"mì","冒":"mào","乘":"chéng","络":"luò","缩":"suō","句":"jù","殖":"zhí","佛":"fó","圈":"quān","吁":"xū","敦":"dūn","纤":"xiān","侧":"cè","朴":"pǔ","柜":"guì","尾":"wěi","脉":"mài","柏":"bǎi","仔":"zǎi","尺":"chǐ","幢":"zhuàng","蛇":"shé","腊":"là","蔓":"màn","稽":"jī","邪":"xié","雀":"què","碌":"lù","尉":"wèi","琢":"zhuó","楷":"kǎi","粥":"zhōu","攒":"zǎn","瀑":"pù","扒":"bā","椎":"zhuī","龟":"guī","泌":"mì","涡":"wō","嚼":"jiáo","绰":"chuò","棱":"léng","堕":"duò","姥":"lǎo","伺":"sì","侥":"jiǎo","栅":"zhà","夯":"hāng","腌":"yān","蛾":"é","吭":"kēng","褪":"tuì","肋":"lèi","撮":"cuō","嘿":"hēi","吱":"zhī","铣":"xiǎn","蛤":"há","糜":"mí","捻":"niǎn","喳":"zhā","唬":"hǔ","铛":"dāng","佃":"diàn","柴":"chái","害":"hài","家":"jiā","忒":"tēi","欻":"chuā","南":"nán","棍":"gùn","叭":"bā","蹲":"dūn","靚":"liàng","刹":"shā","彷":"páng","内":"nèi","合":"hé"}')},function(n){n.exports=JSON.parse('{"initial":["b","p","m","f","d","t","n","l","g","k","h","j","q","x","zh","ch","sh","r","z","c","s","y","w"],"polyWord":"唉挨嗳义艾依椅嗌噫钉酊丁正争怔诤挣政症铮妻乜了钌撩燎瞭佴铒任蕃朴繁泊柏啵膊魄薄簸叭伯把杷耙靶鲅扒吧罢栖蹊娭几纪齐系亟其奇济给荠缉稽看倒丽哩蠡泡炮跑刨剥趵参甚葚什食莳桄广张涨厂长场倡叉杈衩差碴刺伺似俟有柚万没抹磨散糁上裳个仡各革格胳鬲搁葛饹压哑雅呀佗说耶掖相处与予吁雨禺语菀尢王亡兀乌无於恶捎稍欠茜为尾委尉隗遗蔚吐菟打答瘩大待逮子仔兹茈訾节价结偈接解藉倔肖蛸共供仅尽禁干杆赣疟要铫繇采偲发菲蜚吗蚂麻摩孖堡卜芥盖帱传转中种风葑缝石担疸惮瘅儋单苫钐扇掸掺氏只吱识织峙殖荼数员芸晕熨合吓纥何和荷喝戏芴虎核唬鹄糊劲径经仆埔铺暴瀑曝仇湫蝤艿论抡媛缘溜遛馏镏六陆碌蓼那哪内扛岗杠钢分切砌慊卷圈般勾枸化划华哗吡纰芘陂铍埤睥裨辟劈沤区曲撒片便扁缏褊吖阿呵啊胺蛾町梃铤爽台呔苔骀夫父孚芾怫服脯跗夭拗熬嚣空圻饮尺匙屯咳害还圜捻楷芯莘熟扎轧咋咤查栅炸喳猹楂槎汶闷斗坊乐约栎钥莫模茆冒旄猫豁伙仿彷膀伴扳拌胖袢番瓦袜哇奸间浅监渐溅犍锏槛见纤洗铣鲜孛背被臂车且句苣沮桔据蛆趄锔冯并屏甾载沓遢拓嗒踏同侗垌峒恫通令呤侧厕写叶邪契鲑夹伽茄家贾假葭脉炜哕虺咔咯卡估汩谷骨蛄雇毂嘏鹘叨陶焘角侥觉校教矫脚徼嚼可坷折蜇褚褶螫舍拾蛇歙畬号好貉弹澹歪崴炀烊鞅奔贲头宁拧主术助柱庶属归龟柜炅桧鳜呷咖嘎尼伲泥嶷作笮壳峤悄雀翘劁谯蕉鞘红哄蕻氐坻的嘀镝地底得撇佣喁汗犴含感县券眩旋呱佃点钿呗陌削噱嚷穰郇荨熏窨潭鸟溺弄泷笼乘秤称盛裎澄蹬艮孱禅占粘辗颤仰会浍伧嗔冲虫重涌观串纶冠矜莞兴省夯行炕肮巷浚隽菌筠当挡铛咧裂创厌芫阽咽研剡殷铅阏腌燕圩浒砉畜嘘侯率绿囝南难胗振椹僮幢戆臭宿择责祭翟尿隋遂睢祝轴调舳粥倩綮鲭栝扫燥拉剌喇腊蜡啦莩票嘌漂缥杉沙刹奢厦嗄煞噎镩汤倘惝铴樘趟镗拚娉牟泌咪秘眯谜糜靡否姥唠涝落潦獠肋勒累雷嘞漯擂儡思塞色酾芍炔阙肚读都渎驮垛度堕桁珩横呐呢忪过娜旁榜磅凉量靓踉体荑绨提裼醍俶佛免渑棱楞别瘪临啉淋亲覃溱廑囤沌敦镦蹲吭吵剿爪啁着朝嘲皋膏镐呛抢戗跄强镪降将椎缪噌苦应荥忒褪挝涡娆荛更绠杓骠苕挑来徕癞焯琢缴躅枞晃慌苴这丧柴刷卒趣蹴哈虾蛤呶咀觜氓黾蒙帖莎挲缩拆嚓迫派排浑荤珲混络捋烙硌跞啰玢槟育哟喏若拽喋揲昳莨偻喽搂露奘脏臧藏俩拶攒哏蚌绷喷掊瘥撮叟擞哦埋谩蔓嫚啐粹棍谁麇钻赚揣嘬啜绰嘚综曾缯嗨嘿嗯囊馕遏"}')},function(n,e,r){"use strict";r.r(e);var o,t={spell:r(0),stroke:r(1),spellDefault:r(2),info:r(3)},i={simple:"simple",trad:"trad",poly:"poly",alltone:"alltone",array:"array"},a=function(n){var e=t.info.initial;n=n.toLowerCase();var r=o.removeTone(n,!1);if(-1===r.index){if(!t.spell[r.spell])throw new Error("【spellInfo】错误的拼音: "+n+", 请检查字符是否正确");r.index=parseInt(t.spell[r.spell][0])+1}for(var i="",a=r.spell,u=0;u<e.length;u++)if(0===r.spell.indexOf(e[u])){i=e[u],a=r.spell.substr(i.length);break}return{spell:r.spell,tone:r.tone,index:r.index,initial:i,final:a}};var u=function(){for(var n=0,e=0,r=arguments.length;e<r;e++)n+=arguments[e].length;var o=Array(n),t=0;for(e=0;e<r;e++)for(var i=arguments[e],a=0,u=i.length;a<u;a++,t++)o[t]=i[a];return o};function l(){for(var n=[],e=0;e<arguments.length;e++)n[e]=arguments[e];console.warn.apply(console,u(["CnChar Warning:"],n))}var s=function(n,e,r){if("object"!=typeof n)r(n,e);else for(var o in n)r(o,n[o])};function f(n,e){if(void 0===e&&(e=1),!n||0===n.length||0===e)return[];if(e>=n.length)return c(Object.assign([],n));for(var r=[],o=n.length,t=[];t.length<e;){var i=p(0,o-1);t.includes(i)||(t.push(i),r.push(n[i]))}return r}function c(n){for(var e,r,o=n.length;o;)r=Math.floor(Math.random()*o--),e=n[o],n[o]=n[r],n[r]=e;return n}function p(n,e){return n+Math.round(Math.random()*(e-n))}var h=function(n){var e;return 1===n.length?!!n.match(/[\u4e00-\u9fa5]/):(null===(e=n.match(/[\u4e00-\u9fa5]/g))||void 0===e?void 0:e.join("").length)===n.length};var d=function(n,e){return-1!==n.indexOf(e)};var g,v="āáǎàōóǒòēéěèīíǐìūúǔùǖǘǚǜ*ńňǹ",y={array:"array",low:"low",up:"up",first:"first",poly:"poly",tone:"tone",simple:"simple",trad:"trad",flat:"flat"};function m(){return g}function x(n,e){var r=e[0].split(""),o=e.splice(1);E("spell",o);var i=d(o,y.poly),a=d(o,y.tone),u=[];for(var l in n)for(var s=n[l],f=parseInt(s[0]),c=function(n){var e=r[n],o=function(r){C(e,r)?u[n].unshift(r):u[n].push(r)};if(h(e)){var c=s.indexOf(e);if(-1!==c){var p=T(l,s,c,i,a,f);if(p.poly){u[n]||(u[n]=[]),o(p.res);for(var d=s,g=d.match(new RegExp(e,"g")).length,v=1;v<g;v++)c=(d=d.substr(c+2)).indexOf(e),o(T(l,d,c,i,a,f).res)}else p.isPolyWord&&t.spellDefault[e]&&(p.res=S(t.spellDefault[e],a).spell),u[n]=[p.res],r[n]=""}}else""!==e&&(u[n]=["NOT_CNCHAR",e])},p=0;p<r.length;p++)c(p);w(u,o);var g=[];for(p=0;p<r.length;p++){var v=u[p];void 0===v?g[p]=r[p]:v.length>1?"NOT_CNCHAR"===v[0]?g[p]=v[1]:g[p]="("+v.join("|")+")":g[p]=v[0],d(o,y.flat)&&d(o,y.tone)&&(g[p]=P(g[p],!0))}return d(o,y.array)?g:g.join("")}var w=function(n,e){g._.poly&&k(n,O),d(e,y.first)&&k(n,b),d(e,y.up)?k(n,j):d(e,y.low)||k(n,z)};function k(n,e){n.forEach((function(r,o){"string"!=typeof r?"NOT_CNCHAR"!==r[0]&&r.forEach((function(n,o){r[o]=e(n)})):n[o]=e(r)}))}function b(n){return n[0]}function j(n){return n.toUpperCase()}function z(n){return j(n[0])+n.substr(1)}function O(n){return n.toLowerCase()}function T(n,e,r,o,t,i){var a=parseInt(e[r+1]),u={res:n,poly:!1,isPolyWord:a>=5};return o||t?(u.isPolyWord&&(a-=5,o&&(u.poly=!0)),t&&(u.res=_(n,i,a)),u):u}function C(n,e){var r=t.spellDefault[n];return!!r&&(r===e||P(r,!0).replace(/[0-4]/,"")===e)}var S=function(n,e){if(e)return{spell:n};for(var r=0;r<n.length;r++){var o=v.indexOf(n[r]);if(-1!==o)return{spell:n.substr(0,r)+"aoeiuün"[Math.floor(o/4)]+n.substr(r+1),tone:o%4+1,index:r+1}}return{spell:n,tone:0,index:-1}};function _(n,e,r){if(0===r)return n;var o=n[e],t=v[4*"aoeiuün".indexOf(o)+(r-1)];return o!==t?n.replace(o,t):n}function q(n,e){var r=e[0].split(""),o=[],t=e.splice(1);for(var i in E("stroke",t),n)for(var a=0;a<r.length;a++)r[a]&&-1!==n[i].indexOf(r[a])&&(r[a]="",o[a]=parseInt(i));return r.forEach((function(n,e){n&&(o[e]=0)})),d(t,y.array)?o:W(o)}var W=function(n){var e=0;return n.forEach((function(n){e+=n})),e},A=!1,E=function(n,e,r){if(g.check)if(A)A=!1;else{r&&(A=!0);for(var o=[],t=e.length-1;t>=0;t--){var i=e[t];g.type[n][i]||(o.push(i),e.splice(t,1))}var a=[],u=[],l=function(n,r){void 0===r&&(r=a),n instanceof Array?n.forEach((function(n){l(n,r)})):d(e,n)&&r.push(n)};-1===g.plugins.indexOf("trad")&&(d(e,"simple")&&a.push("simple"),d(e,"trad")&&a.push("trad")),"spell"===n?d(e,"up")&&d(e,"low")&&a.push("low"):"stroke"===n?d(e,"order")?(l("array",u),d(e,"letter")?(l(["detail","shape","name","count"]),l("letter",u)):d(e,"detail")?l(["shape","name","count"]):d(e,"shape")?l(["name","count"]):d(e,"name")&&l(["count"])):(l(["detail","shape","name","letter"]),l("count",u)):"orderToWord"===n?d(e,"match")?l(["matchorder","contain","start"]):d(e,"matchorder")?l(["contain","start"]):d(e,"contain")&&l(["start"]):"strokeToWord"===n||"spellToWord"===n||"idiom"===n&&(d(e,"spell")?l(["stroke","char"]):d(e,"stroke")?l(["tone","char"]):l(["tone"])),N(o,"无效",n,e),N(a,"被忽略",n,e),N(u,"冗余",n,e)}};function N(n,e,r,o){if(n.length>0){var t="以下参数"+e+":"+JSON.stringify(n)+";";"被忽略"!==e||"stroke"!==r||d(o,"order")?t+=" 可选值：["+Object.keys(g.type[r])+"]":t+=" 要启用笔顺模式必须使用 order 参数",l(t)}}function P(n,e){void 0===e&&(e=!1);var r=-1!=="01234".indexOf(n[n.length-1]);if(!e)return r?I(n,!0,"low").spell:n;if(r)return n;var o=I(n,!1,"low");return-1!==o.spell.indexOf("ü")&&(o.spell=o.spell.replace("ü","v")),r?n:o.spell+o.tone}var I=function(n,e,r){void 0===e&&(e=!1),void 0===r&&(r="low"),-1!==n.indexOf("v")&&(n=n.replace("v","ü"));var o,t,i=n[n.length-1],u=-1,l=!1;parseInt(i).toString()===i?(n=n.substr(0,n.length-1),u=(t=a(n)).index,o=parseInt(i),l=!0,e&&(n=_(n,u-1,o))):(u=(t=a(n)).index,o=t.tone,e||0===o||(n=t.spell));return"low"===r?n=n.toLowerCase():"up"===r&&(n=n.toUpperCase()),{spell:n,tone:o,index:u,isTrans:l}};var R=function(n){var e=n.target,r=n.key,o=n.value,t=n.isSpell,i=void 0!==t&&t;s(r,o,(function(n,r){n&&r&&(e[n]=i?P(r):r)}))};function M(n,e,r,o,i){if(void 0===i&&(i=!1),"object"!=typeof r)if(o instanceof Array)o.forEach((function(o){M(n,e,r,o,!0)}));else{var a=I(o),u=n[a.spell];if((e=e).length>=1){for(var l=0;l<e.length;l++){var s=e[l];if(s.spell===a.spell&&s.tone===a.tone)return}i||(i=!0)}var f=""+r+(a.tone+(i?5:0));if(n[a.spell]=u?u+f:a.index+":"+f,1===e.length){var c=e[0];n[c.spell]=n[c.spell].replace(""+r+c.tone,""+r+(c.tone+5))}i&&function(n){-1===t.info.polyWord.indexOf(n)&&(t.info.polyWord+=n)}(r)}else for(var p in r)M(n,e[p],p,r[p])}function D(n,e){var r=x(n,[e,y.tone,y.poly]);return r===e?[]:(-1!==r.indexOf("|")?r.substring(1,r.length-1).split("|"):[r]).map((function(n){return I(n)}))}var J,L,H={simple:"simple",trad:"trad",array:"array"};function U(n){for(var e=[],r=1;r<arguments.length;r++)e[r-1]=arguments[r];if("number"!=typeof n||n<=0)throw new Error("strokeToWord: 输入必须是正整数");J.checkArgs("strokeToWord",e);var o="",i={simple:J.has(e,H.simple),trad:J.has(e,H.trad)};return i.simple||i.trad||(i.simple=i.trad=!0),i.simple&&(o+=B(n,t.stroke)),i.trad&&J.dict.getTradCount&&(o+=B(n,J.dict.getTradCount())),J.has(e,H.array)?o.split(""):o}function B(n,e){return void 0===e[n]?"":e[n]}var F=[];function X(n,e){if(void 0===e&&(e=!1),!e)return n.charCodeAt(0);var r=function(n){var e=L._.tones.indexOf(n);return-1===e?-1:F[e]}(n);return-1===r?n.charCodeAt(0):r}var Y,Z=function(){for(var n=0,e=0,r=arguments.length;e<r;e++)n+=arguments[e].length;var o=Array(n),t=0;for(e=0;e<r;e++)for(var i=arguments[e],a=0,u=i.length;a<u;a++,t++)o[t]=i[a];return o},$="tone",G="desc";function K(n){Y=n,function(n){L=n,"aoeiuvn".split("").forEach((function(n){for(var e=n.charCodeAt(0),r=1;r<=4;r++)F.push(e+.1*r)}))}(n)}var Q="more",V="less",nn="even";function en(n,e){var r=["low"];if(e&&r.push("tone"),Y.isCnChar(n))return Y.spell.apply(Y,Z([n],r));try{return Y._.transformTone(n,e).spell}catch(n){return console.warn(n.message),""}}function rn(n,e,r){if(void 0===r&&(r=!1),!(n=en(n,r)))return Q;if(!(e=en(e,r)))return V;for(var o=0;o<n.length;o++){if(!e[o])return Q;var t=X(n[o],r),i=X(e[o],r);if(t>i)return Q;if(t<i)return V}return n.length===e.length?nn:V}function on(n,e){return"string"==typeof n&&(n=Y.stroke(n)),"string"==typeof e&&(e=Y.stroke(e)),n>e?Q:n<e?V:nn}var tn=function(n){var e=function(){l("请先调用 cnchar-"+n)};return e.__default=!0,e},an=[];function un(n){return-1===an.indexOf(n)&&(an.push(n),!0)}var ln="";var sn="object"==typeof wx&&"object"==typeof __wxConfig?"miniapp":"object"==typeof window?"web":"node",fn=function(){return(fn=Object.assign||function(n){for(var e,r=1,o=arguments.length;r<o;r++)for(var t in e=arguments[r])Object.prototype.hasOwnProperty.call(e,t)&&(n[t]=e[t]);return n}).apply(this,arguments)},cn=function(){for(var n=0,e=0,r=arguments.length;e<r;e++)n+=arguments[e].length;var o=Array(n),t=0;for(e=0;e<r;e++)for(var i=arguments[e],a=0,u=i.length;a<u;a++,t++)o[t]=i[a];return o};function pn(){for(var n=[],e=0;e<arguments.length;e++)n[e]=arguments[e];return x(t.spell,n)}function hn(){for(var n=[],e=0;e<arguments.length;e++)n[e]=arguments[e];return q(t.stroke,n)}var dn,gn,vn,yn,mn,xn=fn(fn({env:sn,version:"3.2.6",spell:pn,stroke:hn,check:!0,_origin:{spell:pn,stroke:hn},plugins:an,hasPlugin:function(n){return-1!==an.indexOf(n)},use:function(){for(var n=[],e=0;e<arguments.length;e++)n[e]=arguments[e];var r=m();n.forEach((function(n){var e=n.pluginName,o=n.install,t=n.args;if(e){if(un(e)){var i=r;t&&(i.type[e]=t),n.getCnChar=function(){return r},n.installed=!0,i[e]=n,o&&o(r)}}else l("plugin name is required",n)}))},_:{arg:y,has:d,_throw:function(n){throw new Error("CnChar Error:"+n)},tones:v,setIntoJson:R,_warn:l,dealUpLowFirst:w,removeTone:S,sumStroke:W,isCnChar:h,checkArgs:E,transformTone:I,dict:{},mapJson:s,checkTrad:function(n,e){if(-1===e.indexOf("trad")||-1===g.plugins.indexOf("trad"))return n;var r=!1;return n instanceof Array&&(r=!0,n=n.join("")),n=g.convert.tradToSimple(n),r?n.split(""):n},getResourceBase:function(){return ln},pickRandomEle:f,shuffle:c,randomNum:p,pickRandomChar:function(n,e){return void 0===e&&(e=1),n?f(n.split(""),e).join(""):""}},type:{spell:y,stroke:{array:y.array}},transformTone:I,isCnChar:h,compareSpell:rn,compareStroke:on,sortSpell:function(n){for(var e=[],r=1;r<arguments.length;r++)e[r-1]=arguments[r];var o=!1;"string"==typeof n&&(n=n.split(""),o=!0);var t=-1!==e.indexOf($),i=-1!==e.indexOf(G),a=i?-1:1,u=-1*a,l=n.sort((function(n,e){var r=rn(n,e,t);return r===Q?a:r===V?u:0}));return o?l.join(""):l},sortStroke:function(n,e){var r=!1;"string"==typeof n&&(n=n.split(""),r=!0);var o=e===G?-1:1,t=-1*o,i=n.sort((function(n,e){var r=on(n,e);return r===Q?o:r===V?t:0}));return r?i.join(""):i},setSpellDefault:function(n,e){R({target:t.spellDefault,key:n,value:e,isSpell:!0})},setSpell:function(n,e){!function(n,e,r){var o;if("object"==typeof e)for(var t in o={},e)o[t]=D(n,t);else o=D(n,e);M(n,o,e,r)}(t.spell,n,e)},setStrokeCount:function(n,e){var r=t.stroke;s(n,e,(function(n,o){var t=q(r,[n]);if(t!==e){if(0!==t){var i=t.toString();r[i]=r[i].replace(n,"")}r[o]?r[o]+=n:r[o]=n}}))},isPolyWord:function(n){return""!==n&&(n.length>1&&(n=n[0]),!!h(n)&&-1!==t.info.polyWord.indexOf(n))},shapeSpell:P,hasTone:function(n){return!n.trim().match(/^[a-zA-Z]*$/)},spellToWord:function(){for(var n=[],e=0;e<arguments.length;e++)n[e]=arguments[e];var r=n[0].toLowerCase();if("string"!=typeof r)throw new Error("spellToWord: 输入必须是字符串");var a=o.transformTone(r,!1),u=n.splice(1);o.checkArgs("spellToWord",u);var l={simple:o.has(u,i.simple),trad:o.has(u,i.trad),poly:o.has(u,i.poly),alltone:o.has(u,i.alltone)};l.simple||l.trad||(l.simple=l.trad=!0);for(var s="",f=t.spell[a.spell].substr(2),c=0;c<f.length;c+=2){var p=f[c],h=parseInt(f[c+1]),d=h>4;d&&(h-=5),-1!==s.indexOf(p)||!l.alltone&&h!==a.tone||l.poly&&!d||(s+=p)}if(l.trad&&o.convert){var g="";for(c=0;c<s.length;c++){var v=o.convert.simpleToTrad(s[c]);v!==s[c]&&(g+=v)}l.simple?s+=g:s=g}return o.has(u,i.array)?s.split(""):s},strokeToWord:U,spellInfo:a,setResourceBase:function(n){var e=this;ln=n,this.plugins.forEach((function(n){var r,o=e[n];o&&(null===(r=o._refreshResource)||void 0===r||r.call(o,e))}))}},(dn=tn("draw"),gn=tn("idiom"),vn=tn("radical"),yn=tn("xhy"),"object"==typeof window&&(window.CncharIdiom=gn,window.CncharDraw=dn,window.CncharRadical=vn,window.CncharXHY=yn),{idiom:gn,draw:dn,setOrder:tn("order"),orderToWord:tn("order"),setPolyPhrase:tn("poly"),radical:vn,convert:{type:{trad:"trad",simple:"simple",spark:"spark"},simpleToSpark:function(){return tn("radical"),""},simpleToTrad:function(){return tn("radical"),""},sparkToSimple:function(){return tn("radical"),""},sparkToTrad:function(){return tn("radical"),""},tradToSimple:function(){return tn("radical"),""},tradToSpark:function(){return tn("radical"),""}},trad:tn("trad"),order:tn("order"),xhy:yn,words:tn("words"),explain:tn("explain"),voice:tn("voice"),code:tn("code"),input:tn("input"),random:tn("random"),info:tn("info"),poly:tn("poly"),name:tn("name")})),{pluginName:"cnchar",dict:t});String.prototype.spell=function(){for(var n=[],e=0;e<arguments.length;e++)n[e]=arguments[e];return pn.apply(void 0,cn([this],n))},String.prototype.stroke=function(){for(var n=[],e=0;e<arguments.length;e++)n[e]=arguments[e];return hn.apply(void 0,cn([this],n))},g=xn,o=(mn=xn)._,a.tones=o.tones.split(""),a.initials=t.info.initial,mn.spellInfo=a,mn.type.spellToWord=i,function(n){n.strokeToWord=U,n.type.strokeToWord=H,J=n._}(xn),K(xn),"undefined"!=typeof window&&(window.cnchar=window.CnChar=xn);e.default=xn}]).default}));
}

// Pairs of characters: simplified then traditional.
var SCRIPT_PAIRS = "万萬与與专專业業丛叢东東丝絲丢丟两兩严嚴丧喪个個丰豐临臨为為丽麗举舉么麼义義乌烏乐樂乔喬习習乡鄉书書买買乱亂争爭于於亏虧云雲亘亙亚亞产產亩畝亲親亵褻亿億仅僅仆僕从從仑侖仓倉仪儀们們价價众眾优優伙夥会會伛傴伞傘伟偉传傳伤傷伥倀伦倫伧傖伪偽伫佇体體余餘佣傭佥僉侠俠侣侶侥僥侦偵侧側侨僑侩儈侪儕侬儂俣俁俦儔俨儼俩倆俪儷俭儉债債倾傾偬傯偻僂偾僨偿償傥儻傧儐储儲傩儺儿兒兑兌兖兗党黨兰蘭关關兴興兹茲养養兽獸冁囅内內冈岡册冊写寫军軍农農冯馮冲沖决決况況冻凍净淨凄悽准準凉涼减減凑湊凛凜几幾凤鳳凫鳧凭憑凯凱凶兇击擊凿鑿刍芻划劃刘劉则則刚剛创創删刪别別刭剄刹剎刽劊刿劌剀剴剂劑剐剮剑劍剥剝剧劇劝勸办辦务務劢勱动動励勵劲勁劳勞势勢勋勳匀勻匦匭匮匱区區医醫华華协協单單卖賣占佔卢盧卤滷卧臥卫衛却卻卺巹厂廠厅廳历曆厉厲压壓厌厭厍厙厕廁厘釐厢廂厣厴厦廈厨廚厩廄厮廝县縣叁叄参參双雙发發变變叙敘叠疊台臺叶葉号號叹嘆叽嘰吁籲后後吓嚇吕呂吗嗎吨噸听聽启啟吴吳呐吶呒嘸呓囈呕嘔呖嚦呗唄员員呙咼呛嗆呜嗚咏詠咙嚨咛嚀咝噝咤吒咨諮咸鹹响響哑啞哒噠哓嘵哔嗶哕噦哗譁哙噲哜嚌哝噥哟喲唛嘜唠嘮唢嗩唤喚啧嘖啬嗇啭囀啮齧啰囉啸嘯喷噴喽嘍喾嚳嗫囁嗳噯嘘噓嘤嚶嘱囑噜嚕嚣囂团團园園囱囪围圍囵圇国國图圖圆圓圣聖圹壙场場坏壞块塊坚堅坛壇坜壢坝壩坞塢坟墳坠墜垄壟垅壠垆壚垒壘垦墾垩堊垫墊垭埡垲塏垴堖埘塒埙壎埚堝堑塹堕墮墙牆壮壯声聲壳殼壶壺处處备備复復够夠头頭夸誇夹夾夺奪奁奩奂奐奋奮奖獎奥奧妆妝妇婦妈媽妩嫵妪嫗妫媯姗姍姹奼娄婁娅婭娆嬈娇嬌娈孌娱娛娲媧娴嫻婴嬰婵嬋婶嬸媪媼嫒嬡嫔嬪嫱嬙嬷嬤孙孫学學孪孿宁寧宝寶实實宠寵审審宪憲宫宮宽寬宾賓寝寢对對寻尋导導寿壽将將尔爾尘塵尝嘗尧堯尴尷尸屍尽盡层層屉屜届屆属屬屡屢屦屨屿嶼岁歲岂豈岖嶇岗崗岘峴岚嵐岛島岩巖岭嶺岳嶽岽崬岿巋峄嶧峡峽峤嶠峥崢峦巒峯峰崂嶗崃崍崭嶄嵘嶸嵝嶁巅巔巩鞏巯巰币幣帅帥师師帏幃帐帳帘簾帜幟带帶帧幀帮幫帱幬帻幘帼幗幂冪并並幺么广廣庄莊庆慶庐廬庑廡库庫应應庙廟庞龐废廢廪廩开開异異弃棄弑弒张張弥彌弪弳弯彎弹彈强強归歸当當录錄彦彥彻徹征徵径徑徕徠忆憶忏懺忧憂忾愾怀懷态態怂慫怃憮怄慪怅悵怆愴怜憐总總怼懟怿懌恋戀恒恆恳懇恶惡恸慟恹懨恺愷恻惻恼惱恽惲悦悅悫愨悬懸悭慳悯憫惊驚惧懼惨慘惩懲惫憊惬愜惭慚惮憚惯慣愠慍愤憤愦憒愿願慑懾懑懣懒懶懔懍戆戇戋戔戏戲戗戧战戰戬戩户戶扑撲执執扩擴扪捫扫掃扬揚扰擾抚撫抛拋抟摶抠摳抡掄抢搶护護报報担擔拟擬拢攏拣揀拥擁拦攔拧擰拨撥择擇挂掛挚摯挛攣挝撾挞撻挟挾挠撓挡擋挢撟挣掙挤擠挥揮捞撈损損捡撿换換捣搗据據掳擄掴摑掷擲掸撣掺摻掼摜揽攬揿撳搀攙搁擱搂摟搅攪携攜摄攝摅攄摆擺摇搖摈擯摊攤撄攖撑撐撵攆撷擷撸擼撺攛擞擻攒攢敌敵敛斂数數斋齋斓斕斩斬断斷无無旧舊时時旷曠旸暘昙曇昵暱昼晝显顯晋晉晒曬晓曉晔曄晕暈晖暉暂暫暧曖术術朴樸机機杀殺杂雜权權杠槓条條来來杨楊杩榪杰傑极極构構枞樅枢樞枣棗枥櫪枧梘枨棖枪槍枫楓枭梟柜櫃柠檸柽檉栀梔栅柵标標栈棧栉櫛栊櫳栋棟栌櫨栎櫟栏欄树樹栖棲样樣栾欒桠椏桡橈桢楨档檔桤榿桥橋桦樺桧檜桨槳桩樁梦夢检檢棂欞棱稜椁槨椟櫝椠槧椤欏椭橢楼樓榄欖榅榲榇櫬榈櫚榉櫸槛檻槟檳槠櫧樑梁横橫樯檣樱櫻橥櫫橱櫥橹櫓橼櫞檐簷檩檁欢歡欤歟欧歐歼殲殁歿殇殤残殘殒殞殓殮殚殫殡殯殴毆毁毀毂轂毕畢毙斃毡氈毵毿氇氌气氣氢氫氩氬氲氳汇匯汉漢污汙汤湯汹洶沟溝没沒沣灃沤漚沥瀝沦淪沧滄沩溈沪滬泄洩泞濘泪淚泶澩泷瀧泸瀘泺濼泻瀉泼潑泽澤泾涇洁潔洒灑洼窪浃浹浅淺浆漿浇澆浈湞浊濁测測浍澮济濟浏瀏浐滻浑渾浒滸浓濃浔潯浕濜涂塗涌湧涛濤涝澇涞淶涟漣涠潿涡渦涣渙涤滌润潤涧澗涨漲涩澀淀澱渊淵渌淥渍漬渎瀆渐漸渑澠渔漁渖瀋渗滲温溫游遊湾灣湿溼溃潰溅濺溆漵滗潷滚滾滞滯滟灩滠灄满滿滢瀅滤濾滥濫滦灤滨濱滩灘潆瀠潇瀟潋瀲潍濰潜潛潴瀦澜瀾濑瀨濒瀕灏灝灭滅灯燈灵靈灾災灿燦炀煬炉爐炖燉炜煒炝熗点點炼煉炽熾烁爍烂爛烃烴烛燭烟煙烦煩烧燒烨燁烩燴烫燙烬燼热熱焕煥焖燜焘燾熏燻爱愛爷爺牍牘牦犛牵牽牺犧犊犢状狀犷獷犸獁犹猶狈狽狞獰独獨狭狹狮獅狯獪狰猙狱獄狲猻猃獫猎獵猕獼猡玀猪豬猫貓猬蝟献獻獭獺玑璣玙璵玛瑪玮瑋环環现現玺璽珐琺珑瓏珲琿琎璡琏璉琐瑣琼瓊瑶瑤瑷璦璎瓔瓒瓚瓮甕瓯甌电電画畫畅暢畴疇疖癤疗療疟瘧疠癘疡瘍疬癧疮瘡疯瘋疱皰疴痾痈癰痉痙痒癢痖瘂痨癆痪瘓痫癇痹痺瘅癉瘗瘞瘘瘻瘪癟瘫癱瘾癮瘿癭癞癩癣癬癫癲皑皚皱皺皲皸盏盞盐鹽监監盖蓋盗盜盘盤眍瞘眦眥着著睁睜睐睞睑瞼睾睪瞒瞞瞩矚矫矯矶磯矾礬矿礦砀碭码碼砖磚砗硨砚硯砜碸砺礪砻礱砾礫础礎硕碩硖硤硗磽硚礄确確碍礙碛磧碜磣碱鹼礼禮祎禕祢禰祯禎祷禱祸禍禀稟禄祿禅禪离離秃禿秆稈种種积積称稱秽穢稆穭税稅稣穌稳穩穑穡穷窮窃竊窍竅窑窯窜竄窝窩窥窺窦竇窭窶竖豎竞競笃篤笋筍笔筆笕筧笺箋笼籠笾籩筑築筚篳筛篩筝箏筹籌签籤简簡箦簀箧篋箨籜箩籮箪簞箫簫篑簣篓簍篮籃篱籬簖籪籁籟籴糴类類籼秈粜糶粝糲粤粵粪糞粮糧糁糝糇餱糍餈紧緊絷縶纠糾纡紆红紅纣紂纤纖纥紇约約级級纨紈纩纊纪紀纫紉纬緯纭紜纯純纰紕纱紗纲綱纳納纵縱纶綸纷紛纸紙纹紋纺紡纽紐纾紓线線绀紺绁紲绂紱练練组組绅紳细細织織终終绉縐绊絆绋紼绌絀绍紹绎繹经經绐紿绑綁绒絨结結绔絝绕繞绗絎绘繪给給绚絢绛絳络絡绝絕绞絞统統绠綆绡綃绢絹绣繡绥綏绦絛继繼绨綈绩績绪緒绫綾续續绮綺绯緋绰綽绱鞝绲緄绳繩维維绵綿绶綬绷繃绸綢绺綹绻綣综綜绽綻绾綰绿綠缀綴缁緇缂緙缃緗缄緘缅緬缆纜缇緹缈緲缉緝缋繢缌緦缍綞缎緞缏緶缑緱缒縋缓緩缔締缕縷编編缗緡缘緣缙縉缚縛缛縟缜縝缝縫缟縞缠纏缡縭缢縊缣縑缤繽缥縹缦縵缧縲缨纓缩縮缪繆缫繅缬纈缭繚缮繕缯繒缰韁缱繾缲繰缳繯缴繳缵纘罂罌网網罗羅罚罰罢罷罴羆羁羈羟羥羡羨翘翹翚翬耢耮耧耬耸聳耻恥聂聶聋聾职職聍聹联聯聩聵聪聰肃肅肠腸肤膚肮骯肴餚肾腎肿腫胀脹胁脅胆膽胜勝胧朧胨腖胪臚胫脛胶膠脉脈脍膾脏髒脐臍脑腦脓膿脔臠脚腳脱脫脶腡脸臉腊臘腌醃腭顎腻膩腼靦腽膃腾騰膑臏膻羶舆輿舣艤舰艦舱艙舻艫艰艱艳豔艺藝节節芈羋芗薌芜蕪芦蘆苁蓯苇葦苈藶苋莧苌萇苍蒼苎苧苏蘇苹蘋范範茎莖茏蘢茑蔦茔塋茕煢茧繭荆荊荐薦荚莢荛蕘荜蓽荞蕎荟薈荠薺荡蕩荣榮荤葷荥滎荦犖荧熒荨蕁荩藎荪蓀荫蔭荬蕒荭葒荮葤药藥莅蒞莱萊莲蓮莳蒔莴萵莶薟获獲莸蕕莹瑩莺鶯莼蓴萝蘿萤螢营營萦縈萧蕭萨薩葱蔥蒇蕆蒉蕢蒋蔣蒌蔞蓝藍蓟薊蓠蘺蓣蕷蓥鎣蓦驀蔷薔蔹蘞蔺藺蔼藹蕲蘄蕴蘊薮藪藓蘚蘖櫱虏虜虑慮虚虛虫蟲虬虯虮蟣虱蝨虽雖虾蝦虿蠆蚀蝕蚁蟻蚂螞蚕蠶蚝蠔蚬蜆蛊蠱蛎蠣蛏蟶蛮蠻蛰蟄蛱蛺蛲蟯蛳螄蛴蠐蜕蛻蜗蝸蜡蠟蝇蠅蝈蟈蝉蟬蝎蠍蝼螻蝾蠑螨蟎衅釁衔銜补補衬襯衮袞袄襖袅嫋袜襪袭襲装裝裆襠裢褳裣襝裤褲裥襉褛褸褴襤见見观觀规規觅覓视視觇覘览覽觉覺觊覬觋覡觌覿觎覦觏覯觐覲觑覷觞觴触觸觯觶誉譽誊謄计計订訂讣訃认認讥譏讦訐讧訌讨討让讓讪訕讫訖讬託训訓议議讯訊记記讲講讳諱讴謳讵詎讶訝讷訥许許讹訛论論讼訟讽諷设設访訪诀訣证證诂詁诃訶评評诅詛识識诈詐诉訴诊診诋詆诌謅词詞诎詘诏詔译譯诒詒诓誆诔誄试試诖詿诗詩诘詰诙詼诚誠诛誅诜詵话話诞誕诟詬诠詮诡詭询詢诣詣诤諍该該详詳诧詫诨諢诩詡诫誡诬誣语語诮誚误誤诰誥诱誘诲誨诳誑说說诵誦诶誒请請诸諸诹諏诺諾读讀诼諑诽誹课課诿諉谀諛谁誰谂諗调調谄諂谅諒谆諄谇誶谈談谊誼谋謀谌諶谍諜谎謊谏諫谐諧谑謔谒謁谓謂谔諤谕諭谖諼谗讒谘諮谙諳谚諺谛諦谜謎谝諞谞諝谟謨谠讜谡謖谢謝谣謠谤謗谥諡谦謙谧謐谨謹谩謾谪謫谫譾谬謬谭譚谮譖谯譙谰讕谱譜谲譎谳讞谴譴谵譫谶讖贝貝贞貞负負贠貟贡貢财財责責贤賢败敗账賬货貨质質贩販贪貪贫貧贬貶购購贮貯贯貫贰貳贱賤贲賁贳貰贴貼贵貴贶貺贷貸贸貿费費贺賀贻貽贼賊贽贄贾賈贿賄赀貲赁賃赂賂赃贓资資赅賅赆贐赇賕赈賑赉賚赊賒赋賦赌賭赍齎赎贖赏賞赐賜赓賡赔賠赕賧赖賴赘贅赙賻赚賺赛賽赜賾赝贗赞贊赟贇赠贈赡贍赢贏赣贛赵趙赶趕趋趨趱趲趸躉跃躍跄蹌跖蹠跞躒践踐跶躂跷蹺跸蹕跹躚跻躋踊踴踌躊踪蹤踬躓踯躑蹑躡蹒蹣蹰躕蹿躥躏躪躜躦躯軀车車轧軋轨軌轩軒轫軔转轉轭軛轮輪软軟轰轟轱軲轲軻轳轤轴軸轵軹轶軼轷軤轸軫轹轢轺軺轻輕轼軾载載轾輊轿轎辁輇辂輅较較辄輒辅輔辆輛辇輦辈輩辉輝辊輥辋輞辍輟辎輜辏輳辐輻辑輯输輸辔轡辕轅辖轄辗輾辘轆辙轍辚轔辞辭辟闢辩辯辫辮边邊辽遼达達迁遷过過迈邁运運还還这這进進远遠违違连連迟遲迩邇迳逕迹跡适適选選逊遜递遞逦邐逻邏遗遺遥遙邓鄧邝鄺邬鄔邮郵邹鄒邺鄴邻鄰郁鬱郏郟郐鄶郑鄭郓鄆郦酈郧鄖郸鄲酝醞酱醬酽釅酾釃酿釀采採释釋里裡鉴鑑銮鑾錾鏨钅釒钆釓钇釔针針钉釘钊釗钋釙钌釕钍釷钎釺钏釧钐釤钒釩钓釣钔鍆钕釹钗釵钙鈣钚鈈钛鈦钜鉅钝鈍钞鈔钟鍾钠鈉钡鋇钢鋼钣鈑钤鈐钥鑰钦欽钧鈞钨鎢钩鉤钪鈧钫鈁钬鈥钭鈄钮鈕钯鈀钰鈺钱錢钲鉦钳鉗钴鈷钵缽钶鈳钷鉕钸鈽钹鈸钺鉞钻鑽钼鉬钽鉭钾鉀钿鈿铀鈾铁鐵铂鉑铃鈴铄鑠铅鉛铆鉚铈鈰铉鉉铊鉈铋鉍铌鈮铍鈹铎鐸铐銬铑銠铒鉺铕銪铖鋮铗鋏铘鋣铙鐃铛鐺铜銅铝鋁铞銱铟銦铠鎧铡鍘铢銖铣銑铤鋌铥銩铧鏵铨銓铩鎩铪鉿铫銚铬鉻铭銘铮錚铯銫铰鉸铱銥铲鏟铳銃铴鐋铵銨银銀铷銣铸鑄铹鐒铺鋪铼錸铽鋱链鏈铿鏗销銷锁鎖锂鋰锃鋥锄鋤锅鍋锆鋯锇鋨锈鏽锉銼锊鋝锋鋒锌鋅锍鋶锎鐦锏鐧锐銳锑銻锒鋃锓鋟锔鋦锕錒锖錆锗鍺锘鍩错錯锚錨锛錛锝鍀锞錁锟錕锡錫锢錮锣鑼锤錘锥錐锦錦锨鍁锩錈锪鍃锫錇锬錟锭錠键鍵锯鋸锰錳锱錙锲鍥锴鍇锵鏘锶鍶锷鍔锸鍤锹鍬锺鍾锻鍛锼鎪锾鍰锿鎄镀鍍镁鎂镂鏤镄鐨镅鎇镆鏌镇鎮镉鎘镊鑷镌鐫镍鎳镎鎿镏鎦镐鎬镑鎊镒鎰镓鎵镔鑌镕鎔镖鏢镗鏜镘鏝镙鏍镛鏞镜鏡镝鏑镞鏃镟鏇镡鐔镢钁镣鐐镤鏷镥鑥镦鐓镧鑭镨鐠镩鑹镪鏹镫鐙镬鑊镭鐳镯鐲镰鐮镱鐿镲鑔镳鑣镶鑲长長门門闩閂闪閃闫閆闭閉问問闯闖闰閏闱闈闲閒闳閎间間闵閔闶閌闷悶闸閘闹鬧闺閨闻聞闼闥闽閩闾閭闿闓阀閥阁閣阂閡阃閫阄鬮阅閱阆閬阈閾阉閹阊閶阋鬩阌閿阍閽阎閻阏閼阐闡阑闌阒闃阔闊阕闋阖闔阗闐阙闕阚闞队隊阳陽阴陰阵陣阶階际際陆陸陇隴陈陳陉陘陕陝陧隉陨隕险險随隨隐隱隶隸隽雋难難雇僱雏雛雠讎雳靂雾霧霁霽霉黴霭靄靓靚静靜靥靨鞑韃鞒鞽鞯韉鞲韝韦韋韧韌韩韓韪韙韫韞韬韜韵韻页頁顶頂顷頃顸頇项項顺順须須顼頊顽頑顾顧顿頓颀頎颁頒颂頌颃頏预預颅顱领領颇頗颈頸颉頡颊頰颌頜颍潁颏頦颐頤频頻颓頹颔頷颖穎颗顆题題颚顎颛顓颜顏额額颞顳颟顢颠顛颡顙颢顥颤顫颥顬颦顰颧顴风風飏颺飑颮飒颯飓颶飕颼飘飄飙飆飚飈飞飛飨饗餍饜饥飢饧餳饨飩饩餼饪飪饫飫饬飭饭飯饮飲饯餞饰飾饱飽饲飼饴飴饵餌饶饒饷餉饸餄饹餎饺餃饼餅饽餑饿餓馀餘馁餒馃餜馄餛馅餡馆館馇餷馈饋馊餿馋饞馍饃馏餾馐饈馑饉馒饅馓饊馔饌馕饢马馬驭馭驮馱驯馴驰馳驱驅驳駁驴驢驵駔驶駛驷駟驸駙驹駒驺騶驻駐驼駝驽駑驾駕驿驛骀駘骁驍骂罵骄驕骅驊骆駱骇駭骈駢骊驪骋騁验驗骏駿骐騏骑騎骒騍骓騅骖驂骗騙骘騭骚騷骛騖骜驁骝騮骞騫骟騸骠驃骡騾骢驄骣驏骤驟骥驥骧驤髅髏髋髖髌髕鬓鬢魇魘魉魎鱼魚鱿魷鲁魯鲂魴鲅鮁鲆鮃鲇鯰鲈鱸鲋鮒鲍鮑鲎鱟鲐鮐鲑鮭鲒鮚鲔鮪鲕鮞鲚鱭鲛鮫鲜鮮鲞鯗鲟鱘鲠鯁鲡鱺鲢鰱鲣鰹鲤鯉鲥鰣鲦鰷鲧鯀鲨鯊鲩鯇鲫鯽鲭鯖鲮鯪鲰鯫鲱鯡鲲鯤鲳鯧鲴鯝鲵鯢鲶鯰鲷鯛鲸鯨鲺鯴鲻鯔鲼鱝鲽鰈鳃鰓鳄鱷鳅鰍鳆鰒鳇鰉鳊鯿鳋鰠鳌鰲鳍鰭鳎鰨鳏鰥鳐鰩鳓鰳鳔鰾鳕鱈鳖鱉鳗鰻鳘鰵鳙鱅鳜鱖鳝鱔鳞鱗鳟鱒鳢鱧鸟鳥鸠鳩鸡雞鸢鳶鸣鳴鸥鷗鸦鴉鸨鴇鸩鴆鸪鴣鸫鶇鸬鸕鸭鴨鸮鴞鸯鴦鸱鴟鸲鴝鸳鴛鸵鴕鸶鷥鸷鷙鸸鴯鸹鴰鸺鵂鸽鴿鸾鸞鸿鴻鹀鵐鹁鵓鹂鸝鹃鵑鹄鵠鹅鵝鹆鵒鹇鷳鹈鵜鹉鵡鹊鵲鹋鶓鹌鵪鹎鵯鹏鵬鹑鶉鹕鶘鹖鶡鹗鶚鹘鶻鹚鷀鹛鶥鹜鶩鹞鷂鹣鶼鹤鶴鹦鸚鹧鷓鹨鷚鹩鷯鹪鷦鹫鷲鹬鷸鹭鷺鹮䴉鹰鷹鹱鸌鹳鸛鹾鹺麦麥麸麩麽麼黄黃黉黌黩黷黪黲黾黽鼋黿鼍鼉鼹鼴齐齊齑齏齿齒龀齔龃齟龄齡龅齙龆齠龇齜龈齦龉齬龊齪龋齲龌齷龙龍龚龔龛龕龟龜";

/* ---------------------------------------------------------------------------------------------
 * Wuven tools. Everything below is plain ES5 so Rhino's interpreter runs it as written.
 * C(simplified, traditional, english) holds one phrase in three variants and L(...) picks the
 * variant for the locale of the running call. Seeded draws use mulberry32 over an unsigned 32-bit
 * seed and a Fisher-Yates shuffle, so a seed (values.seed) always reproduces the same draw.
 * ------------------------------------------------------------------------------------------- */
var WuvenToolBundle = (function (global) {
  var LANG = 0;
  var TOOLS = {};

  function C(zh, tw, en) { return [zh, tw, en]; }
  function Z(zh, tw) { return [zh, tw, zh]; }
  function L(zh, tw, en) { return LANG === 1 ? tw : LANG === 2 ? en : zh; }
  function P(copy) { return copy == null ? "" : typeof copy === "string" ? copy : copy[LANG]; }
  // Replaces {0}, {1}… with the arguments after the pattern.
  function F(pattern) {
    var args = arguments;
    return String(pattern).replace(/\{(\d+)\}/g, function (all, n) { return String(args[Number(n) + 1]); });
  }
  function fail(message) { throw { wuven: true, message: message }; }
  function own(object, key) { return Object.prototype.hasOwnProperty.call(object, key); }
  function text(input, key, limit) {
    var value = input[key];
    if (value == null) return "";
    if (typeof value !== "string" && typeof value !== "number") fail(L("填写的内容格式不正确。", "填寫的內容格式不正確。", "An entry has the wrong format."));
    value = String(value).trim();
    return limit && value.length > limit ? value.substring(0, limit) : value;
  }
  function pad2(n) { return (n < 10 ? "0" : "") + n; }
  function join(list, separator) { return list.join(separator == null ? (LANG === 2 ? ", " : "、") : separator); }
  function colon() { return LANG === 2 ? ": " : "："; }

  // ---- seeds and draws ----
  function imul(a, b) {
    var ah = (a >>> 16) & 0xffff, al = a & 0xffff, bh = (b >>> 16) & 0xffff, bl = b & 0xffff;
    return ((al * bl) + (((ah * bl + al * bh) << 16) >>> 0)) | 0;
  }
  // mulberry32: returns a function giving floats in [0, 1).
  function random(seed) {
    var state = seed >>> 0;
    return function () {
      state = (state + 0x6D2B79F5) | 0;
      var t = imul(state ^ (state >>> 15), 1 | state);
      t = (t + imul(t ^ (t >>> 7), 61 | t)) ^ t;
      return ((t ^ (t >>> 14)) >>> 0) / 4294967296;
    };
  }
  // FNV-1a over UTF-16 code units, the same hash the oracle screen uses for its daily seed.
  function hash(value) {
    var h = 0x811c9dc5 | 0;
    for (var i = 0; i < value.length; i++) h = imul(h ^ value.charCodeAt(i), 16777619);
    return h >>> 0;
  }
  function shuffled(size, next) {
    var order = [];
    for (var i = 0; i < size; i++) order.push(i);
    for (var j = size - 1; j > 0; j--) {
      var k = Math.floor(next() * (j + 1));
      var swap = order[j]; order[j] = order[k]; order[k] = swap;
    }
    return order;
  }
  // A supplied seed must be 1 to 10 digits and at most 4294967295; otherwise the call's entropy
  // is used. Returned as the decimal string kept in values.seed.
  function seedOf(input, entropy) {
    var given = input.seed;
    if (typeof given === "number") given = String(given);
    if (typeof given === "string" && /^[0-9]{1,10}$/.test(given) && Number(given) <= 4294967295) return String(Number(given));
    if (given != null && given !== "") fail(L("抽取编号不正确。", "抽取編號不正確。", "The draw number is not valid."));
    return String(entropy);
  }

  // ---- dates ----
  function parseDate(value, label) {
    var match = /^(\d{4})-(\d{2})-(\d{2})$/.exec(value || "");
    if (!match) fail(label || L("请选择日期。", "請選擇日期。", "Choose a date."));
    var y = Number(match[1]), m = Number(match[2]), d = Number(match[3]);
    if (m < 1 || m > 12 || d < 1 || d > monthDays(y, m)) fail(L("日期不存在，请重新选择。", "日期不存在，請重新選擇。", "That date does not exist."));
    return { y: y, m: m, d: d };
  }
  function leapYear(y) { return (y % 4 === 0 && y % 100 !== 0) || y % 400 === 0; }
  function monthDays(y, m) { return [31, leapYear(y) ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31][m - 1]; }
  // Days since 1970-01-01 in the proleptic Gregorian calendar.
  function epochDay(y, m, d) {
    y -= m <= 2 ? 1 : 0;
    var era = Math.floor(y / 400), yoe = y - era * 400;
    var doy = Math.floor((153 * (m + (m > 2 ? -3 : 9)) + 2) / 5) + d - 1;
    return era * 146097 + yoe * 365 + Math.floor(yoe / 4) - Math.floor(yoe / 100) + doy - 719468;
  }
  function today() {
    var now = new Date();
    return { y: now.getFullYear(), m: now.getMonth() + 1, d: now.getDate() };
  }
  function iso(date) { return date.y + "-" + pad2(date.m) + "-" + pad2(date.d); }
  function parseTime(value) {
    var match = /^([01]\d|2[0-3]):([0-5]\d)$/.exec(value || "");
    return match ? { h: Number(match[1]), mi: Number(match[2]) } : null;
  }
  function solarText(date) {
    var months = ["January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"];
    return LANG === 2 ? months[date.m - 1] + " " + date.d + ", " + date.y : date.y + "年" + date.m + "月" + date.d + "日";
  }

  // ---- numbers ----
  function digitSum(n) { var s = 0; n = Math.abs(n); while (n > 0) { s += n % 10; n = Math.floor(n / 10); } return s; }
  // Reduces to one digit, keeping 11, 22 and 33 when keepMaster is set.
  function reduce(n, keepMaster) {
    while (n > 9 && !(keepMaster && (n === 11 || n === 22 || n === 33))) n = digitSum(n);
    return n;
  }

  // ---- traditional script for library text (characters from the bundled calendar) ----
  var S2T = null, T2S = null;
  function scriptMaps() {
    if (S2T) return;
    S2T = {}; T2S = {};
    for (var i = 0; i + 1 < SCRIPT_PAIRS.length; i += 2) {
      var s = SCRIPT_PAIRS.charAt(i), t = SCRIPT_PAIRS.charAt(i + 1);
      if (!own(S2T, s)) S2T[s] = t;
      if (!own(T2S, t)) T2S[t] = s;
    }
  }
  // Converts calendar words character by character for zh-TW, e.g. 金匮 becomes 金匱.
  function script(value) {
    if (LANG !== 1 || !value) return value;
    scriptMaps();
    var out = "";
    for (var i = 0; i < value.length; i++) { var c = value.charAt(i); out += own(S2T, c) ? S2T[c] : c; }
    return out;
  }
  function simplified(value) {
    scriptMaps();
    var out = "";
    for (var i = 0; i < value.length; i++) { var c = value.charAt(i); out += own(T2S, c) ? T2S[c] : c; }
    return out;
  }

  function card(fields) { return fields; }
  function section(title, body, items) {
    var s = { title: title };
    if (body) s.body = body;
    if (items && items.length) s.items = items;
    return s;
  }

  // ---------------------------------------------------------------------------------------------
  // I Ching. A trigram's value has the bottom line as bit 0, so 乾 is 7 and 坤 is 0. KING_WEN is
  // indexed [lower][upper] in the order 乾 震 坎 艮 坤 巽 离 兑.
  // ---------------------------------------------------------------------------------------------
  var TRIGRAM_ORDER = [7, 1, 2, 4, 0, 6, 5, 3];
  var KING_WEN = [
    [1, 34, 5, 26, 11, 9, 14, 43], [25, 51, 3, 27, 24, 42, 21, 17], [6, 40, 29, 4, 7, 59, 64, 47],
    [33, 62, 39, 52, 15, 53, 56, 31], [12, 16, 8, 23, 2, 20, 35, 45], [44, 32, 48, 18, 46, 57, 50, 28],
    [13, 55, 63, 22, 36, 37, 30, 49], [10, 54, 60, 41, 19, 61, 38, 58]
  ];
  // Indexed by trigram value: name, image, element, English name.
  var TRIGRAMS = [
    { name: C("坤", "坤", "Kun"), image: C("地", "地", "Earth"), element: 4, early: 8 },
    { name: C("震", "震", "Zhen"), image: C("雷", "雷", "Thunder"), element: 0, early: 4 },
    { name: C("坎", "坎", "Kan"), image: C("水", "水", "Water"), element: 3, early: 6 },
    { name: C("兑", "兌", "Dui"), image: C("泽", "澤", "Lake"), element: 1, early: 2 },
    { name: C("艮", "艮", "Gen"), image: C("山", "山", "Mountain"), element: 4, early: 7 },
    { name: C("离", "離", "Li"), image: C("火", "火", "Fire"), element: 2, early: 3 },
    { name: C("巽", "巽", "Xun"), image: C("风", "風", "Wind"), element: 0, early: 5 },
    { name: C("乾", "乾", "Qian"), image: C("天", "天", "Heaven"), element: 1, early: 1 }
  ];
  var HEX_ZH = "乾 坤 屯 蒙 需 讼 师 比 小畜 履 泰 否 同人 大有 谦 豫 随 蛊 临 观 噬嗑 贲 剥 复 无妄 大畜 颐 大过 坎 离 咸 恒 遁 大壮 晋 明夷 家人 睽 蹇 解 损 益 夬 姤 萃 升 困 井 革 鼎 震 艮 渐 归妹 丰 旅 巽 兑 涣 节 中孚 小过 既济 未济".split(" ");
  var HEX_TW = "乾 坤 屯 蒙 需 訟 師 比 小畜 履 泰 否 同人 大有 謙 豫 隨 蠱 臨 觀 噬嗑 賁 剝 復 无妄 大畜 頤 大過 坎 離 咸 恆 遯 大壯 晉 明夷 家人 睽 蹇 解 損 益 夬 姤 萃 升 困 井 革 鼎 震 艮 漸 歸妹 豐 旅 巽 兌 渙 節 中孚 小過 既濟 未濟".split(" ");
  var HEX_EN = ["The Creative", "The Receptive", "Difficulty at the Beginning", "Inexperience", "Waiting", "Conflict", "The Army", "Holding Together", "Small Restraint", "Treading Carefully", "Harmony", "Stagnation", "Fellowship", "Great Possession", "Modesty", "Enthusiasm", "Following", "Repairing What Has Been Spoiled", "Approach", "Contemplation", "Biting Through", "Grace", "Splitting Apart", "Return", "Innocence", "Great Restraint", "Nourishment", "Great Exceeding", "The Abysmal", "The Clinging", "Mutual Influence", "Endurance", "Retreat", "Great Strength", "Progress", "Darkening of the Light", "The Family", "Opposition", "Obstruction", "Release", "Decrease", "Increase", "Breakthrough", "Coming to Meet", "Gathering", "Pushing Upward", "Oppression", "The Well", "Revolution", "The Cauldron", "The Arousing", "Keeping Still", "Gradual Development", "The Marrying Maiden", "Abundance", "The Wanderer", "The Gentle", "The Joyous", "Dispersion", "Limitation", "Inner Truth", "Small Exceeding", "After Completion", "Before Completion"];
  // The judgement (卦辞) of each hexagram in King Wen order.
  var JUDGEMENTS = [
    Z("元亨利贞。", "元亨利貞。"), Z("元亨，利牝马之贞。君子有攸往，先迷后得主，利。西南得朋，东北丧朋。安贞吉。", "元亨，利牝馬之貞。君子有攸往，先迷後得主，利。西南得朋，東北喪朋。安貞吉。"),
    Z("元亨利贞，勿用有攸往，利建侯。", "元亨利貞，勿用有攸往，利建侯。"), Z("亨。匪我求童蒙，童蒙求我。初筮告，再三渎，渎则不告。利贞。", "亨。匪我求童蒙，童蒙求我。初筮告，再三瀆，瀆則不告。利貞。"),
    Z("有孚，光亨，贞吉。利涉大川。", "有孚，光亨，貞吉。利涉大川。"), Z("有孚，窒惕，中吉，终凶。利见大人，不利涉大川。", "有孚，窒惕，中吉，終兇。利見大人，不利涉大川。"),
    Z("贞，丈人吉，无咎。", "貞，丈人吉，無咎。"), Z("吉。原筮元永贞，无咎。不宁方来，后夫凶。", "吉。原筮元永貞，無咎。不寧方來，後夫兇。"),
    Z("亨。密云不雨，自我西郊。", "亨。密雲不雨，自我西郊。"), Z("履虎尾，不咥人，亨。", "履虎尾，不咥人，亨。"),
    Z("小往大来，吉亨。", "小往大來，吉亨。"), Z("否之匪人，不利君子贞，大往小来。", "否之匪人，不利君子貞，大往小來。"),
    Z("同人于野，亨。利涉大川，利君子贞。", "同人於野，亨。利涉大川，利君子貞。"), Z("元亨。", "元亨。"),
    Z("亨，君子有终。", "亨，君子有終。"), Z("利建侯行师。", "利建侯行師。"),
    Z("元亨利贞，无咎。", "元亨利貞，無咎。"), Z("元亨，利涉大川。先甲三日，后甲三日。", "元亨，利涉大川。先甲三日，後甲三日。"),
    Z("元亨利贞。至于八月有凶。", "元亨利貞。至於八月有兇。"), Z("盥而不荐，有孚颙若。", "盥而不薦，有孚顒若。"),
    Z("亨。利用狱。", "亨。利用獄。"), Z("亨。小利有攸往。", "亨。小利有攸往。"),
    Z("不利有攸往。", "不利有攸往。"), Z("亨。出入无疾，朋来无咎。反复其道，七日来复，利有攸往。", "亨。出入無疾，朋來無咎。反覆其道，七日來復，利有攸往。"),
    Z("元亨利贞。其匪正有眚，不利有攸往。", "元亨利貞。其匪正有眚，不利有攸往。"), Z("利贞，不家食吉，利涉大川。", "利貞，不家食吉，利涉大川。"),
    Z("贞吉。观颐，自求口实。", "貞吉。觀頤，自求口實。"), Z("栋桡，利有攸往，亨。", "棟橈，利有攸往，亨。"),
    Z("习坎，有孚，维心亨，行有尚。", "習坎，有孚，維心亨，行有尚。"), Z("利贞，亨。畜牝牛，吉。", "利貞，亨。畜牝牛，吉。"),
    Z("亨，利贞，取女吉。", "亨，利貞，取女吉。"), Z("亨，无咎，利贞，利有攸往。", "亨，無咎，利貞，利有攸往。"),
    Z("亨，小利贞。", "亨，小利貞。"), Z("利贞。", "利貞。"),
    Z("康侯用锡马蕃庶，昼日三接。", "康侯用錫馬蕃庶，晝日三接。"), Z("利艰贞。", "利艱貞。"),
    Z("利女贞。", "利女貞。"), Z("小事吉。", "小事吉。"),
    Z("利西南，不利东北；利见大人，贞吉。", "利西南，不利東北；利見大人，貞吉。"), Z("利西南，无所往，其来复吉。有攸往，夙吉。", "利西南，無所往，其來復吉。有攸往，夙吉。"),
    Z("有孚，元吉，无咎，可贞，利有攸往。曷之用，二簋可用享。", "有孚，元吉，無咎，可貞，利有攸往。曷之用，二簋可用享。"), Z("利有攸往，利涉大川。", "利有攸往，利涉大川。"),
    Z("扬于王庭，孚号，有厉，告自邑，不利即戎，利有攸往。", "揚於王庭，孚號，有厲，告自邑，不利即戎，利有攸往。"), Z("女壮，勿用取女。", "女壯，勿用取女。"),
    Z("亨。王假有庙，利见大人，亨，利贞。用大牲吉，利有攸往。", "亨。王假有廟，利見大人，亨，利貞。用大牲吉，利有攸往。"), Z("元亨，用见大人，勿恤，南征吉。", "元亨，用見大人，勿恤，南征吉。"),
    Z("亨，贞，大人吉，无咎，有言不信。", "亨，貞，大人吉，無咎，有言不信。"), Z("改邑不改井，无丧无得，往来井井。汔至，亦未繘井，羸其瓶，凶。", "改邑不改井，無喪無得，往來井井。汔至，亦未繘井，羸其瓶，兇。"),
    Z("己日乃孚，元亨利贞，悔亡。", "己日乃孚，元亨利貞，悔亡。"), Z("元吉，亨。", "元吉，亨。"),
    Z("亨。震来虩虩，笑言哑哑。震惊百里，不丧匕鬯。", "亨。震來虩虩，笑言啞啞。震驚百里，不喪匕鬯。"), Z("艮其背，不获其身，行其庭，不见其人，无咎。", "艮其背，不獲其身，行其庭，不見其人，無咎。"),
    Z("女归吉，利贞。", "女歸吉，利貞。"), Z("征凶，无攸利。", "徵兇，無攸利。"),
    Z("亨，王假之，勿忧，宜日中。", "亨，王假之，勿憂，宜日中。"), Z("小亨，旅贞吉。", "小亨，旅貞吉。"),
    Z("小亨，利有攸往，利见大人。", "小亨，利有攸往，利見大人。"), Z("亨，利贞。", "亨，利貞。"),
    Z("亨。王假有庙，利涉大川，利贞。", "亨。王假有廟，利涉大川，利貞。"), Z("亨。苦节不可贞。", "亨。苦節不可貞。"),
    Z("豚鱼吉，利涉大川，利贞。", "豚魚吉，利涉大川，利貞。"), Z("亨，利贞，可小事，不可大事。飞鸟遗之音，不宜上，宜下，大吉。", "亨，利貞，可小事，不可大事。飛鳥遺之音，不宜上，宜下，大吉。"),
    Z("亨小，利贞，初吉终乱。", "亨小，利貞，初吉終亂。"), Z("亨，小狐汔济，濡其尾，无攸利。", "亨，小狐汔濟，濡其尾，無攸利。")
  ];
  // A short plain-language keynote for each hexagram, used in English and beside the classic.
  var KEYNOTES = [
    C("持续创造，刚健而不止息", "持續創造，剛健而不止息", "Steady creative strength that keeps going"),
    C("承载与顺应，让事情在包容中成形", "承載與順應，讓事情在包容中成形", "Receptive support that lets things take shape"),
    C("万事开头难，先理清头绪再出发", "萬事開頭難，先理清頭緒再出發", "Early tangles; sort them out before setting off"),
    C("承认不懂，带着求学的心去问", "承認不懂，帶著求學的心去問", "Admit what you don't know and ask in earnest"),
    C("时机未到，安心准备并等待", "時機未到，安心準備並等待", "Prepare calmly while the timing ripens"),
    C("争执难有赢家，适可而止", "爭執難有贏家，適可而止", "Disputes rarely have winners; stop in time"),
    C("需要纪律与可靠的带领", "需要紀律與可靠的帶領", "Discipline and trustworthy leadership are needed"),
    C("彼此靠近，真诚结盟", "彼此靠近，真誠結盟", "Draw close and join with sincerity"),
    C("小处积蓄，耐心等待云化成雨", "小處積蓄，耐心等待雲化成雨", "Small gathering; wait for the clouds to bring rain"),
    C("谨慎而有礼地前行", "謹慎而有禮地前行", "Move forward with care and courtesy"),
    C("上下相通，顺畅和谐", "上下相通，順暢和諧", "Heaven and earth meet; things flow"),
    C("闭塞不通，守住自己的正道", "閉塞不通，守住自己的正道", "Blocked passage; keep to what is right"),
    C("与人同心，走向开阔处", "與人同心，走向開闊處", "Common purpose with others in the open"),
    C("丰盛在手，更需明理分享", "豐盛在手，更需明理分享", "Abundance in hand; share it wisely"),
    C("谦逊使事情有好的收尾", "謙遜使事情有好的收尾", "Modesty brings things to a good end"),
    C("热情与准备，让人愿意同行", "熱情與準備，讓人願意同行", "Enthusiasm and readiness that others can follow"),
    C("顺势跟随，也知道自己跟随什么", "順勢跟隨，也知道自己跟隨什麼", "Follow the flow, knowing what you follow"),
    C("修补积弊，从根源着手", "修補積弊，從根源著手", "Repair what has decayed, starting at the root"),
    C("靠近与关照，把握好时机", "靠近與關照，把握好時機", "Approach and care for others while the time is right"),
    C("静观全局，也被人看见", "靜觀全局，也被人看見", "Observe the whole, and be seen as you are"),
    C("直面阻隔，明辨是非", "直面阻隔，明辨是非", "Bite through the obstacle with clear judgement"),
    C("修饰有度，内在更重要", "修飾有度，內在更重要", "Adornment in measure; substance matters more"),
    C("剥落之时，不宜强行前进", "剝落之時，不宜強行前進", "A time of stripping away; don't force ahead"),
    C("回到起点，重新开始", "回到起點，重新開始", "Return to the start and begin again"),
    C("真诚自然，不存妄念", "真誠自然，不存妄念", "Act naturally, without ulterior motive"),
    C("积蓄力量，厚积薄发", "積蓄力量，厚積薄發", "Build great reserves before you act"),
    C("照顾好自己吃进去与说出口的", "照顧好自己吃進去與說出口的", "Mind what nourishes you and what you say"),
    C("负担过重，需要非常的调整", "負擔過重，需要非常的調整", "The beam sags; an unusual adjustment is needed"),
    C("重重险阻，以诚心穿过", "重重險阻，以誠心穿過", "Repeated danger, crossed with a sincere heart"),
    C("依附光明，也让自己明亮", "依附光明，也讓自己明亮", "Cling to what is bright and shine yourself"),
    C("彼此感应，以真心相待", "彼此感應，以真心相待", "Mutual attraction met with sincerity"),
    C("持之以恒，守住方向", "持之以恆，守住方向", "Endure and keep your direction"),
    C("适时退让，保存自己", "適時退讓，保存自己", "Retreat in time and preserve yourself"),
    C("力量强盛，更要合乎正道", "力量強盛，更要合乎正道", "Great strength that must stay upright"),
    C("光明上进，得到认可", "光明上進，得到認可", "Progress into the light and recognition"),
    C("光明受损，暂时收敛锋芒", "光明受損，暫時收斂鋒芒", "Light is dimmed; keep your brightness inward"),
    C("从家开始，各安其位", "從家開始，各安其位", "Begin at home, each in their place"),
    C("意见相左，先求小事相合", "意見相左，先求小事相合", "Differences; seek agreement in small things"),
    C("前路艰难，反身修己，寻求帮助", "前路艱難，反身修己，尋求幫助", "Hard going; look within and seek help"),
    C("困局松动，宜早行动", "困局鬆動，宜早行動", "Knots loosen; act early"),
    C("减少多余，诚意反而更足", "減少多餘，誠意反而更足", "Reduce the excess; sincerity grows"),
    C("增益他人，也使自己受益", "增益他人，也使自己受益", "Increase that benefits others and yourself"),
    C("果断决断，但要公开坦诚", "果斷決斷，但要公開坦誠", "Decide firmly, openly and honestly"),
    C("不期而遇，留意分寸", "不期而遇，留意分寸", "An unexpected meeting; mind the measure"),
    C("人心聚合，需要共同的中心", "人心聚合，需要共同的中心", "People gather around a shared centre"),
    C("循序上升，稳步前行", "循序上升，穩步前行", "Rise step by step"),
    C("受困之时，守住内心", "受困之時，守住內心", "Hemmed in; keep your inner steadiness"),
    C("井养不穷，回到源头", "井養不窮，回到源頭", "The well never runs dry; return to the source"),
    C("变革之时，时机与诚信最重要", "變革之時，時機與誠信最重要", "Change needs the right time and trust"),
    C("鼎新，转化出新的价值", "鼎新，轉化出新的價值", "The cauldron transforms into new value"),
    C("震动来临，惊而不乱", "震動來臨，驚而不亂", "Shock arrives; startled but not thrown"),
    C("适时止住，安静下来", "適時止住，安靜下來", "Keep still, and settle"),
    C("循序渐进，水到渠成", "循序漸進，水到渠成", "Gradual progress that arrives in its time"),
    C("位置不对时，先不要强求", "位置不對時，先不要強求", "When the position is wrong, don't push"),
    C("丰盛的顶点，珍惜当下", "豐盛的頂點，珍惜當下", "The peak of abundance; value the present"),
    C("在旅途中，谨慎而谦和", "在旅途中，謹慎而謙和", "On the road; careful and gentle"),
    C("柔和渗透，温和地坚持", "柔和滲透，溫和地堅持", "Gentle penetration and quiet persistence"),
    C("喜悦交流，真诚和乐", "喜悅交流，真誠和樂", "Joyful exchange and sincere delight"),
    C("离散之时，重新凝聚人心", "離散之時，重新凝聚人心", "Dispersal; gather hearts again"),
    C("有节有度，但不过于苛刻", "有節有度，但不過於苛刻", "Set limits, but not harsh ones"),
    C("内心诚信，能感动他人", "內心誠信，能感動他人", "Inner truth that moves others"),
    C("小处可为，大事宜缓", "小處可為，大事宜緩", "Small things are possible; big ones can wait"),
    C("事已初成，仍要防微杜渐", "事已初成，仍要防微杜漸", "Things are complete; guard against slipping"),
    C("尚未完成，谨慎走好最后一段", "尚未完成，謹慎走好最後一段", "Not yet complete; finish the last stretch with care")
  ];
  var LINE_NAMES = [C("初", "初", "bottom"), C("二", "二", "second"), C("三", "三", "third"), C("四", "四", "fourth"), C("五", "五", "fifth"), C("上", "上", "top")];

  function trigramValue(lines, from) {
    return (lines[from].yang ? 1 : 0) + (lines[from + 1].yang ? 2 : 0) + (lines[from + 2].yang ? 4 : 0);
  }
  function kingWen(lower, upper) { return KING_WEN[TRIGRAM_ORDER.indexOf(lower)][TRIGRAM_ORDER.indexOf(upper)]; }
  function hexNumber(bits) { return kingWen(bits & 7, (bits >> 3) & 7); }
  function hexBits(number) {
    for (var bits = 0; bits < 64; bits++) if (hexNumber(bits) === number) return bits;
    return -1;
  }
  function hexName(number) { return LANG === 1 ? HEX_TW[number - 1] : LANG === 2 ? HEX_EN[number - 1] : HEX_ZH[number - 1]; }
  // 乾为天 for doubled trigrams, otherwise upper image + lower image + name, e.g. 地天泰.
  function hexFullName(number) {
    var bits = hexBits(number), lower = TRIGRAMS[bits & 7], upper = TRIGRAMS[(bits >> 3) & 7];
    if (LANG === 2) return number + " · " + HEX_EN[number - 1];
    var name = hexName(number);
    return (bits & 7) === ((bits >> 3) & 7) ? name + L("为", "為", "") + P(upper.image) : P(upper.image) + P(lower.image) + name;
  }
  function hexagram(number) {
    var bits = hexBits(number);
    return {
      number: number, name: hexName(number), fullName: hexFullName(number),
      upper: P(TRIGRAMS[(bits >> 3) & 7].name), lower: P(TRIGRAMS[bits & 7].name),
      symbol: String.fromCharCode(0x4DC0 + number - 1)
    };
  }
  function composition(number) {
    var bits = hexBits(number), upper = TRIGRAMS[(bits >> 3) & 7], lower = TRIGRAMS[bits & 7];
    return F(L("上卦 {0}（{1}） · 下卦 {2}（{3}）", "上卦 {0}（{1}） · 下卦 {2}（{3}）", "Upper {0} ({1}) · lower {2} ({3})"), P(upper.name), P(upper.image), P(lower.name), P(lower.image));
  }
  function classic(number) {
    return LANG === 2 ? P(KEYNOTES[number - 1]) + "." : P(JUDGEMENTS[number - 1]) + "\n" + P(KEYNOTES[number - 1]) + "。";
  }
  // The traditional line name: 初九, 六二 … 上六 (九 for yang, 六 for yin).
  function lineName(index, yang) {
    if (LANG === 2) return F("{0} line ({1})", P(LINE_NAMES[index]), yang ? "yang" : "yin");
    var kind = yang ? "九" : "六";
    return index === 0 ? "初" + kind : index === 5 ? "上" + kind : kind + P(LINE_NAMES[index]);
  }

  // Reading rule for the number of moving lines, after Zhu Xi's 易学启蒙.
  function movingRule(moving, base, changed) {
    var n = moving.length;
    if (n === 0) return L("六爻皆静：以本卦卦辞为主。", "六爻皆靜：以本卦卦辭為主。", "All six lines are still: read the primary hexagram's judgement.");
    if (n === 1) return F(L("一爻动：以本卦{0}的爻辞为主。", "一爻動：以本卦{0}的爻辭為主。", "One moving line: read the primary hexagram's {0}."), moving[0]);
    if (n === 2) return F(L("二爻动：看本卦两动爻的爻辞，以上面的{0}为主。", "二爻動：看本卦兩動爻的爻辭，以上面的{0}為主。", "Two moving lines: read both; the upper one, the {0}, leads."), moving[1]);
    if (n === 3) return L("三爻动：看本卦与之卦的卦辞，以本卦为主。", "三爻動：看本卦與之卦的卦辭，以本卦為主。", "Three moving lines: read both judgements, the primary leading.");
    if (n === 4) return L("四爻动：看之卦中两条不动的爻，以下面一条为主。", "四爻動：看之卦中兩條不動的爻，以下面一條為主。", "Four moving lines: read the resulting hexagram's two still lines, the lower leading.");
    if (n === 5) return L("五爻动：看之卦中唯一不动的那一爻。", "五爻動：看之卦中唯一不動的那一爻。", "Five moving lines: read the one still line of the resulting hexagram.");
    if (base === 1 || base === 2) return L("六爻皆动：乾坤两卦看「用九」「用六」。", "六爻皆動：乾坤兩卦看「用九」「用六」。", "All lines move: for Qian and Kun, read the extra line (use of nines or sixes).");
    return L("六爻皆动：以之卦卦辞为主。", "六爻皆動：以之卦卦辭為主。", "All lines move: read the resulting hexagram's judgement.");
  }

  function linesFrom(values) {
    var lines = [];
    for (var i = 0; i < 6; i++) {
      var v = values[i];
      lines.push({ position: i + 1, value: v, isYang: v === 7 || v === 9, isMoving: v === 6 || v === 9, yang: v === 7 || v === 9 });
    }
    return lines;
  }
  function bitsOf(lines, changed) {
    var bits = 0;
    for (var i = 0; i < 6; i++) if (lines[i].yang !== (changed && lines[i].isMoving)) bits |= 1 << i;
    return bits;
  }
  function nuclear(bits) {
    var lower = (bits >> 1) & 7, upper = (bits >> 2) & 7;
    return kingWen(lower, upper);
  }

  TOOLS.iching = function (input) {
    var method = text(input, "method");
    var values = [], faces = null;
    if (method === "coins") {
      faces = input.coinFaces;
      if (!Array.isArray(faces) || faces.length !== 6) fail(L("请掷满六次铜钱。", "請擲滿六次銅錢。", "Toss the coins six times."));
      for (var i = 0; i < 6; i++) {
        var toss = faces[i];
        if (!Array.isArray(toss) || toss.length !== 3) fail(L("铜钱记录不完整。", "銅錢紀錄不完整。", "The coin record is incomplete."));
        var sum = 0;
        for (var c = 0; c < 3; c++) {
          if (toss[c] !== 2 && toss[c] !== 3) fail(L("铜钱记录不正确。", "銅錢紀錄不正確。", "The coin record is not valid."));
          sum += toss[c];
        }
        values.push(sum);
      }
    } else if (method === "manual") {
      var given = input.lineValues;
      if (!Array.isArray(given) || given.length !== 6) fail(L("请完整选择六爻。", "請完整選擇六爻。", "Choose values for all six lines."));
      for (var j = 0; j < 6; j++) {
        var v = Number(given[j]);
        if (v !== 6 && v !== 7 && v !== 8 && v !== 9) fail(L("爻值只能是 6、7、8 或 9。", "爻值只能是 6、7、8 或 9。", "Line values must be 6, 7, 8 or 9."));
        values.push(v);
      }
    } else {
      var from = Number(input.base), to = Number(input.changed);
      if (!(from >= 1 && from <= 64 && to >= 1 && to <= 64 && Math.floor(from) === from && Math.floor(to) === to)) fail(L("请选择本卦和之卦。", "請選擇本卦和之卦。", "Choose both hexagrams."));
      var a = hexBits(from), b = hexBits(to);
      for (var k = 0; k < 6; k++) {
        var yang = ((a >> k) & 1) === 1, moves = ((a >> k) & 1) !== ((b >> k) & 1);
        values.push(yang ? (moves ? 9 : 7) : (moves ? 6 : 8));
      }
      method = "relation";
    }
    var lines = linesFrom(values);
    var baseBits = bitsOf(lines, false), changedBits = bitsOf(lines, true);
    var base = hexNumber(baseBits), changed = hexNumber(changedBits), inner = nuclear(baseBits);
    var moving = [], movingIndex = [];
    for (var m = 0; m < 6; m++) if (lines[m].isMoving) { moving.push(lineName(m, lines[m].yang)); movingIndex.push(m); }
    var question = text(input, "question", 500), category = text(input, "category", 80);
    var castAt = text(input, "castAt", 40) || new Date().toISOString();
    var outLines = [];
    for (var n = 0; n < 6; n++) outLines.push({ position: n + 1, value: values[n], isYang: lines[n].isYang, isMoving: lines[n].isMoving, name: lineName(n, lines[n].yang) });
    var same = base === changed;
    var sections = [
      section(F(L("本卦 · {0}", "本卦 · {0}", "Primary · {0}"), hexFullName(base)), classic(base), [composition(base)]),
      section(L("动爻", "動爻", "Moving lines"), movingRule(moving, base, changed), moving.length ? [F(L("动爻：{0}", "動爻：{0}", "Moving: {0}"), join(moving))] : null)
    ];
    if (!same) sections.push(section(F(L("之卦 · {0}", "之卦 · {0}", "Resulting · {0}"), hexFullName(changed)), classic(changed), [composition(changed)]));
    sections.push(section(F(L("互卦 · {0}", "互卦 · {0}", "Nuclear · {0}"), hexFullName(inner)), L("互卦取本卦二至四爻为下卦、三至五爻为上卦，看事情内部的脉络。", "互卦取本卦二至四爻為下卦、三至五爻為上卦，看事情內部的脈絡。", "The nuclear hexagram takes lines 2–4 as its lower and 3–5 as its upper trigram, showing the inner workings of the matter."), [P(KEYNOTES[inner - 1])]));
    var cards = [
      card({ code: "iching-" + pad2(base), title: hexName(base), symbol: hexagram(base).symbol, position: L("本卦", "本卦", "Primary") }),
      card({ code: "iching-" + pad2(inner), title: hexName(inner), symbol: hexagram(inner).symbol, position: L("互卦", "互卦", "Nuclear") })
    ];
    if (!same) cards.push(card({ code: "iching-" + pad2(changed), title: hexName(changed), symbol: hexagram(changed).symbol, position: L("之卦", "之卦", "Resulting") }));
    var values_ = {
      method: method, lineValues: JSON.stringify(values), question: question, category: category, castAt: castAt,
      contentVersion: "iching-classic-1", ruleVersion: "zhuxi-moving-lines-1"
    };
    if (method === "coins") values_.coinFaces = JSON.stringify(faces);
    var base_ = hexagram(base), changed_ = hexagram(changed);
    return {
      title: F(L("周易 · {0}", "周易 · {0}", "I Ching · {0}"), hexFullName(base)),
      summary: same ? F(L("得{0}，六爻皆静", "得{0}，六爻皆靜", "{0}, with no moving lines"), hexFullName(base))
        : F(L("{0} 之 {1}", "{0} 之 {1}", "{0}, changing to {1}"), hexFullName(base), hexFullName(changed)),
      hexagram: { lines: outLines, base: base_, changed: changed_, nuclear: hexagram(inner), moving: movingIndex.map(function (i) { return i + 1; }) },
      cards: cards, sections: sections,
      note: L("卦辞出自《周易》经文；动爻取法依朱熹《易学启蒙》。结果用于文化学习与自我反思，不预测结果，也不替你做决定。", "卦辭出自《周易》經文；動爻取法依朱熹《易學啟蒙》。結果用於文化學習與自我反思，不預測結果，也不替你做決定。", "Judgements follow the classic text of the Zhou Yi; moving lines are read after Zhu Xi. For cultural learning and reflection; it does not predict outcomes or decide for you."),
      values: values_
    };
  };

  // Plum-blossom numbers: the first number gives the upper trigram, the second the lower, and
  // their sum the moving line, using the early-heaven count 乾1 兑2 离3 震4 巽5 坎6 艮7 坤8.
  var ELEMENTS = [C("木", "木", "Wood"), C("金", "金", "Metal"), C("火", "火", "Fire"), C("水", "水", "Water"), C("土", "土", "Earth")];
  // generates[a] is the element that a feeds: wood→fire→earth→metal→water→wood.
  var GENERATES = [2, 3, 4, 0, 1];
  var CONTROLS = [4, 0, 1, 2, 3];
  function trigramByEarly(n) { for (var i = 0; i < 8; i++) if (TRIGRAMS[i].early === n) return i; return -1; }
  function relation(body, use) {
    var b = TRIGRAMS[body].element, u = TRIGRAMS[use].element;
    if (b === u) return { key: "same", text: L("体用比和：内外同气，事情较易协调。", "體用比和：內外同氣，事情較易協調。", "Body and use share an element: inner and outer move together, and things are easier to align.") };
    if (GENERATES[u] === b) return { key: "use-feeds", text: L("用生体：外在的条件在支持你，可以顺势而为。", "用生體：外在的條件在支持你，可以順勢而為。", "Use feeds body: circumstances support you; move with them.") };
    if (GENERATES[b] === u) return { key: "body-feeds", text: L("体生用：你付出较多，留意精力的消耗。", "體生用：你付出較多，留意精力的消耗。", "Body feeds use: you give a lot here; watch your energy.") };
    if (CONTROLS[b] === u) return { key: "body-controls", text: L("体克用：事情在你可以掌握的范围，但需要用力。", "體克用：事情在你可以掌握的範圍，但需要用力。", "Body controls use: the matter is within your reach, though it takes effort.") };
    return { key: "use-controls", text: L("用克体：外在压力较大，先护住自己的节奏。", "用克體：外在壓力較大，先護住自己的節奏。", "Use controls body: outside pressure is strong; protect your own pace first.") };
  }
  TOOLS.meihua = function (input) {
    var a = text(input, "first"), b = text(input, "second");
    if (!/^[1-9]\d{0,5}$/.test(a) || !/^[1-9]\d{0,5}$/.test(b)) fail(L("请填写两个 1 至 999999 的正整数。", "請填寫兩個 1 至 999999 的正整數。", "Enter two integers from 1 to 999,999."));
    var first = Number(a), second = Number(b);
    var upper = trigramByEarly(first % 8 || 8), lower = trigramByEarly(second % 8 || 8), line = (first + second) % 6 || 6;
    var baseBits = lower | (upper << 3), changedBits = baseBits ^ (1 << (line - 1));
    var base = hexNumber(baseBits), changed = hexNumber(changedBits), inner = nuclear(baseBits);
    // The trigram holding the moving line is "use"; the other is "body".
    var useIsLower = line <= 3, body = useIsLower ? upper : lower, use = useIsLower ? lower : upper;
    var rel = relation(body, use);
    var question = text(input, "question", 500);
    var movingName = lineName(line - 1, ((baseBits >> (line - 1)) & 1) === 1);
    return {
      title: F(L("梅花易数 · {0}", "梅花易數 · {0}", "Plum Blossom · {0}"), hexFullName(base)),
      summary: F(L("{0} 之 {1}，{2}动", "{0} 之 {1}，{2}動", "{0}, changing to {1}; {2} moves"), hexFullName(base), hexFullName(changed), movingName),
      cards: [
        card({ code: "iching-" + pad2(base), title: hexName(base), symbol: hexagram(base).symbol, position: L("本卦", "本卦", "Primary") }),
        card({ code: "iching-" + pad2(inner), title: hexName(inner), symbol: hexagram(inner).symbol, position: L("互卦", "互卦", "Nuclear") }),
        card({ code: "iching-" + pad2(changed), title: hexName(changed), symbol: hexagram(changed).symbol, position: L("变卦", "變卦", "Changed") })
      ],
      sections: [
        section(L("起卦", "起卦", "Casting"), F(L("{0} 除以 8 余 {1}，得上卦{2}；{3} 除以 8 余 {4}，得下卦{5}；两数之和 {6} 除以 6 余 {7}，{8}动。", "{0} 除以 8 餘 {1}，得上卦{2}；{3} 除以 8 餘 {4}，得下卦{5}；兩數之和 {6} 除以 6 餘 {7}，{8}動。", "{0} mod 8 is {1}: upper trigram {2}. {3} mod 8 is {4}: lower trigram {5}. Their sum {6} mod 6 is {7}: the {8} moves."),
          first, first % 8, P(TRIGRAMS[upper].name), second, second % 8, P(TRIGRAMS[lower].name), first + second, (first + second) % 6, movingName)),
        section(L("体与用", "體與用", "Body and use"), rel.text, [
          F(L("体卦：{0}（{1}）", "體卦：{0}（{1}）", "Body: {0} ({1})"), P(TRIGRAMS[body].name), P(ELEMENTS[TRIGRAMS[body].element])),
          F(L("用卦：{0}（{1}）", "用卦：{0}（{1}）", "Use: {0} ({1})"), P(TRIGRAMS[use].name), P(ELEMENTS[TRIGRAMS[use].element]))
        ]),
        section(F(L("本卦 · {0}", "本卦 · {0}", "Primary · {0}"), hexFullName(base)), classic(base), [composition(base)]),
        section(F(L("互卦 · {0}", "互卦 · {0}", "Nuclear · {0}"), hexFullName(inner)), P(KEYNOTES[inner - 1])),
        section(F(L("变卦 · {0}", "變卦 · {0}", "Changed · {0}"), hexFullName(changed)), classic(changed), [composition(changed)])
      ],
      note: L("依邵雍梅花易数的先天数起卦：乾1 兑2 离3 震4 巽5 坎6 艮7 坤8。仅作文化学习与自我反思。", "依邵雍梅花易數的先天數起卦：乾1 兌2 離3 震4 巽5 坎6 艮7 坤8。僅作文化學習與自我反思。", "Cast with Shao Yong's early-heaven numbers: Qian 1, Dui 2, Li 3, Zhen 4, Xun 5, Kan 6, Gen 7, Kun 8. For cultural learning and reflection only."),
      values: { first: a, second: b, question: question, movingLine: line, base: base, changed: changed }
    };
  };

  // ---------------------------------------------------------------------------------------------
  // Chinese calendar tools. The bundled lunar-javascript library does the astronomy (new moons,
  // solar terms) and the almanac tables; it is loaded only by the tools that need it.
  // ---------------------------------------------------------------------------------------------
  var lunarLoaded = false;
  function calendar() {
    if (!lunarLoaded) { wuvenLunarJavascript.call(global); lunarLoaded = true; }
    return global;
  }
  var STEMS = "甲乙丙丁戊己庚辛壬癸", BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
  var STEM_EN = ["Jia", "Yi", "Bing", "Ding", "Wu", "Ji", "Geng", "Xin", "Ren", "Gui"];
  var BRANCH_EN = ["Zi", "Chou", "Yin", "Mao", "Chen", "Si", "Wu", "Wei", "Shen", "You", "Xu", "Hai"];
  var ANIMALS = [C("鼠", "鼠", "Rat"), C("牛", "牛", "Ox"), C("虎", "虎", "Tiger"), C("兔", "兔", "Rabbit"), C("龙", "龍", "Dragon"), C("蛇", "蛇", "Snake"), C("马", "馬", "Horse"), C("羊", "羊", "Goat"), C("猴", "猴", "Monkey"), C("鸡", "雞", "Rooster"), C("狗", "狗", "Dog"), C("猪", "豬", "Pig")];
  // Element index (0 wood, 1 metal, 2 fire, 3 water, 4 earth, as in ELEMENTS) of each stem and branch.
  var STEM_ELEMENT = [0, 0, 2, 2, 4, 4, 1, 1, 3, 3];
  var BRANCH_ELEMENT = [3, 4, 0, 0, 4, 2, 2, 4, 1, 1, 4, 3];
  var CAL_EN = {
    "建": "Establish", "除": "Remove", "满": "Full", "平": "Balance", "定": "Settle", "执": "Hold", "破": "Break", "危": "Danger", "成": "Complete", "收": "Receive", "开": "Open", "闭": "Close",
    "青龙": "Azure Dragon", "明堂": "Bright Hall", "天刑": "Heavenly Punishment", "朱雀": "Vermilion Bird", "金匮": "Golden Coffer", "天德": "Heavenly Virtue", "白虎": "White Tiger", "玉堂": "Jade Hall", "天牢": "Heavenly Prison", "玄武": "Black Tortoise", "司命": "Life Keeper", "勾陈": "Hook Array",
    "正北": "North", "东北": "Northeast", "正东": "East", "东南": "Southeast", "正南": "South", "西南": "Southwest", "正西": "West", "西北": "Northwest", "中": "Centre",
    "东": "East", "南": "South", "西": "West", "北": "North",
    "比肩": "Companion", "劫财": "Rob Wealth", "食神": "Eating God", "伤官": "Hurting Officer", "偏财": "Indirect Wealth", "正财": "Direct Wealth", "七杀": "Seven Killings", "正官": "Direct Officer", "偏印": "Indirect Resource", "正印": "Direct Resource",
    "海中金": "Gold in the Sea", "炉中火": "Fire in the Furnace", "大林木": "Wood of the Great Forest", "路旁土": "Earth by the Road", "剑锋金": "Metal of the Sword Edge", "山头火": "Fire on the Mountain", "涧下水": "Water in the Ravine", "城头土": "Earth on the City Wall", "白蜡金": "White Wax Metal", "杨柳木": "Willow Wood", "泉中水": "Spring Water", "屋上土": "Earth on the Roof", "霹雳火": "Thunderbolt Fire", "松柏木": "Pine and Cypress Wood", "长流水": "Long-Flowing Water", "砂中金": "Gold in the Sand", "沙中金": "Gold in the Sand", "山下火": "Fire below the Mountain", "平地木": "Wood of the Plain", "壁上土": "Earth on the Wall", "金箔金": "Gold Leaf", "覆灯火": "Lamp Fire", "天河水": "Water of the Milky Way", "大驿土": "Earth of the Great Post Road", "钗钏金": "Hairpin Gold", "钗环金": "Hairpin Gold", "桑柘木": "Mulberry Wood", "大溪水": "Great Stream Water", "沙中土": "Earth in the Sand", "天上火": "Fire in the Sky", "石榴木": "Pomegranate Wood", "大海水": "Water of the Great Sea"
  };
  // One calendar word for the current locale: English gloss, traditional script or as given.
  function word(value) {
    if (LANG !== 2) return script(value);
    if (own(CAL_EN, value)) return CAL_EN[value];
    return ganzhiEn(value);
  }
  // Spells stems and branches in Pinyin, e.g. 甲子 becomes Jia-Zi; other characters stay.
  function ganzhiEn(value) {
    var parts = [];
    for (var i = 0; i < value.length; i++) {
      var c = value.charAt(i), s = STEMS.indexOf(c), b = BRANCHES.indexOf(c);
      parts.push(s >= 0 ? STEM_EN[s] : b >= 0 ? BRANCH_EN[b] : c);
    }
    return parts.join("-");
  }
  function ganzhi(value) { return LANG === 2 ? ganzhiEn(value) : script(value); }
  function animalIndex(name) {
    var simple = simplified(name || "");
    for (var i = 0; i < 12; i++) if (ANIMALS[i][0] === simple) return i;
    return -1;
  }
  function lunarMonthName(month) {
    var n = Math.abs(month);
    if (LANG === 2) return (month < 0 ? "leap month " : "month ") + n;
    var names = ["正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"];
    return (month < 0 ? L("闰", "閏", "") : "") + script(names[n - 1]) + L("月", "月", "");
  }
  var DAY_NAMES = "初一 初二 初三 初四 初五 初六 初七 初八 初九 初十 十一 十二 十三 十四 十五 十六 十七 十八 十九 二十 廿一 廿二 廿三 廿四 廿五 廿六 廿七 廿八 廿九 三十".split(" ");
  function lunarDayName(day) { return LANG === 2 ? "day " + day : DAY_NAMES[day - 1]; }
  function lunarDateText(lunar) {
    if (LANG === 2) return F("Lunar {0}, day {1} · {2} year", lunarMonthName(lunar.getMonth()), lunar.getDay(), ganzhiEn(lunar.getYearInGanZhi()));
    return F(L("农历{0}年{1}{2}", "農曆{0}年{1}{2}", ""), ganzhi(lunar.getYearInGanZhi()), lunarMonthName(lunar.getMonth()), lunarDayName(lunar.getDay()));
  }
  // Range check for the bundled tables, which run from 1900 to 2100.
  function calendarDate(value, label) {
    var date = parseDate(value, label);
    if (date.y < 1900 || date.y > 2100) fail(L("日期需在 1900 至 2100 年之间。", "日期需在 1900 至 2100 年之間。", "Choose a date between 1900 and 2100."));
    return date;
  }
  function hourBranch(time) { return Math.floor(((time.h + 1) % 24) / 2); }

  // ---- almanac ----
  var OFFICERS = {
    "建": C("建日，宜立下方向、开一个头；把想做的事写成第一步。", "建日，宜立下方向、開一個頭；把想做的事寫成第一步。", "An Establish day: good for setting a direction and writing down the first step."),
    "除": C("除日，宜清理与放下；收拾一处角落，也收拾一件心事。", "除日，宜清理與放下；收拾一處角落，也收拾一件心事。", "A Remove day: clear something out, a corner of the room or a worry."),
    "满": C("满日，宜盘点已经拥有的；今天先感谢，再计划。", "滿日，宜盤點已經擁有的；今天先感謝，再計劃。", "A Full day: take stock of what you already have; thank first, plan later."),
    "平": C("平日，宜维持与微调；不求大变，只求稳当。", "平日，宜維持與微調；不求大變，只求穩當。", "A Balance day: maintain and fine-tune rather than overhaul."),
    "定": C("定日，宜确定计划与约定；给犹豫的事一个答复。", "定日，宜確定計劃與約定；給猶豫的事一個答覆。", "A Settle day: confirm plans and agreements; answer what has been waiting."),
    "执": C("执日，宜坚持手头的事；把进行中的做完比开新局更好。", "執日，宜堅持手頭的事；把進行中的做完比開新局更好。", "A Hold day: keep at what is in hand; finishing beats starting."),
    "破": C("破日，传统上不开新局；适合拆解旧问题，而不是硬碰。", "破日，傳統上不開新局；適合拆解舊問題，而不是硬碰。", "A Break day: traditionally no new ventures; take old problems apart instead of forcing them."),
    "危": C("危日，提醒放慢一些；重要的事多核对一遍。", "危日，提醒放慢一些；重要的事多核對一遍。", "A Danger day: slow down a little and double-check what matters."),
    "成": C("成日，宜推进与完成；把接近完成的事收尾。", "成日，宜推進與完成；把接近完成的事收尾。", "A Complete day: push forward and wrap up what is nearly done."),
    "收": C("收日，宜收获与整理；回顾这段时间的成果。", "收日，宜收穫與整理；回顧這段時間的成果。", "A Receive day: gather and sort; look back at what you have achieved."),
    "开": C("开日，宜开启、交流与出发；主动联系一个人。", "開日，宜開啟、交流與出發；主動聯繫一個人。", "An Open day: start, talk and set off; reach out to someone."),
    "闭": C("闭日，宜收敛与休息；把精力留给自己。", "閉日，宜收斂與休息；把精力留給自己。", "A Close day: draw in and rest; keep your energy for yourself.")
  };
  TOOLS.almanac = function (input) {
    var date = calendarDate(text(input, "date") || iso(today()));
    var lib = calendar();
    var lunar = lib.Solar.fromYmd(date.y, date.m, date.d).getLunar();
    var zodiac = animalIndex(text(input, "zodiac"));
    var dayBranch = BRANCHES.indexOf(lunar.getDayZhi());
    // Hour stems follow the day stem (五鼠遁) and hour spirits the day branch, from the library's
    // tables; building LunarTime objects instead would recompute the lunar year for every hour.
    var hours = [], util = lib.LunarUtil, dayStem = lunar.getDayGanIndexExact(), offset = util.ZHI_TIAN_SHEN_OFFSET[lunar.getDayZhiExact()];
    for (var i = 0; i < 12; i++) {
      var start = (23 + i * 2) % 24, spirit_ = util.TIAN_SHEN[(i + offset) % 12 + 1];
      hours.push({
        branch: LANG === 2 ? BRANCH_EN[i] : script(BRANCHES.charAt(i)) + L("时", "時", ""),
        range: pad2(start) + ":00–" + pad2((start + 2) % 24) + ":00",
        ganZhi: ganzhi(STEMS.charAt((dayStem % 5 * 2 + i) % 10) + BRANCHES.charAt(i)), tianShen: word(spirit_),
        luck: util.TIAN_SHEN_TYPE_LUCK[util.TIAN_SHEN_TYPE[spirit_]] === "吉" ? "good" : "bad"
      });
    }
    var officer = lunar.getZhiXing(), spirit = lunar.getDayTianShen(), yellow = lunar.getDayTianShenType() === "黄道";
    var themes = [
      { title: F(L("建除 · {0}", "建除 · {0}", "Day officer · {0}"), word(officer)), body: P(OFFICERS[officer]) },
      { title: F(L("值神 · {0}", "值神 · {0}", "Day spirit · {0}"), word(spirit)), body: yellow
        ? L("今天是黄道日，传统上较为顺遂；仍然按自己的节奏来。", "今天是黃道日，傳統上較為順遂；仍然按自己的節奏來。", "A yellow-path day, traditionally smooth; still keep your own pace.")
        : L("今天是黑道日，传统上多些谨慎；把重要的事安排得从容一些。", "今天是黑道日，傳統上多些謹慎；把重要的事安排得從容一些。", "A black-path day, traditionally a time for care; give important things more room.") },
      { title: F(L("冲煞 · 冲{0}", "沖煞 · 沖{0}", "Clash · {0}"), P(ANIMALS[(dayBranch + 6) % 12])), body: F(L("今日冲{0}、煞{1}。属{0}的朋友今天说话做事可以更柔和些。", "今日沖{0}、煞{1}。屬{0}的朋友今天說話做事可以更柔和些。", "Today clashes with the {0} and its sha lies {1}. If your zodiac animal is the {0}, go gently today."), P(ANIMALS[(dayBranch + 6) % 12]), word(lunar.getDaySha())) }
    ];
    var almanac = {
      solarText: solarText(date), lunarText: lunarDateText(lunar),
      ganzhi: F(L("{0}年 {1}月 {2}日", "{0}年 {1}月 {2}日", "{0} year · {1} month · {2} day"), ganzhi(lunar.getYearInGanZhi()), ganzhi(lunar.getMonthInGanZhi()), ganzhi(lunar.getDayInGanZhi())),
      shengxiaoYear: P(ANIMALS[animalIndex(lunar.getYearShengXiao())]),
      jianchu: word(officer), tianShen: word(spirit) + (LANG === 2 ? "" : " · " + script(lunar.getDayTianShenType())),
      naYin: word(lunar.getDayNaYin()),
      chong: { shengxiao: P(ANIMALS[(dayBranch + 6) % 12]), ganZhi: ganzhi(lunar.getDayChongGan() + lunar.getDayChong()), sha: word(lunar.getDaySha()) },
      positions: { xi: word(lunar.getDayPositionXiDesc()), cai: word(lunar.getDayPositionCaiDesc()), fu: word(lunar.getDayPositionFuDesc()) },
      themes: themes, hours: hours,
      note: L("农历与节气由寿星天文历算法推算（lunar-javascript）；月建按节气交接，值神按黄道十二神，冲煞、喜神财神福神方位取传统历书通行的排法。十二时辰以子时 23:00 起，每两小时一辰。内容用于文化学习与自我反思。", "農曆與節氣由壽星天文歷算法推算（lunar-javascript）；月建按節氣交接，值神按黃道十二神，沖煞、喜神財神福神方位取傳統曆書通行的排法。十二時辰以子時 23:00 起，每兩小時一辰。內容用於文化學習與自我反思。", "Lunar dates and solar terms are computed astronomically (lunar-javascript). Months follow the solar terms, day spirits the twelve yellow- and black-path spirits, and clashes and directions the usual almanac rules. The double-hours start with Zi at 23:00. For cultural learning and reflection.")
    };
    if (zodiac >= 0) {
      var clash = Math.abs(zodiac - dayBranch) === 6, six = (zodiac + dayBranch) % 12 === 1, three = zodiac !== dayBranch && zodiac % 4 === dayBranch % 4;
      var animal = P(ANIMALS[zodiac]), day = P(ANIMALS[dayBranch]);
      almanac.match = clash
        ? { relation: "冲", text: F(L("今日地支属{0}，与你的{1}相冲。今天适合放慢节奏，少做仓促的决定。", "今日地支屬{0}，與你的{1}相沖。今天適合放慢節奏，少做倉促的決定。", "Today's branch is the {0}, which clashes with your {1}. Slow down and avoid hasty decisions today."), day, animal) }
        : six || three
          ? { relation: "合", text: F(L("今日地支属{0}，与你的{1}{2}。今天与人合作、沟通会比较顺。", "今日地支屬{0}，與你的{1}{2}。今天與人合作、溝通會比較順。", "Today's branch is the {0}, in {2} with your {1}. Working with others should flow well today."), day, animal, six ? L("六合", "六合", "six harmony") : L("三合", "三合", "triple harmony")) }
          : { relation: "平", text: F(L("今日地支属{0}，与你的{1}不冲不合，按平常的节奏安排即可。", "今日地支屬{0}，與你的{1}不衝不合，按平常的節奏安排即可。", "Today's branch is the {0}, neither clashing nor harmonising with your {1}. Keep your usual rhythm."), day, animal) };
    }
    return {
      title: F(L("今日黄历 · {0}", "今日黃曆 · {0}", "Almanac · {0}"), solarText(date)),
      summary: F(L("{0} · {1}日 · {2}", "{0} · {1}日 · {2}", "{0} · {1} day · {2}"), almanac.lunarText, almanac.jianchu, almanac.tianShen),
      almanac: almanac,
      values: zodiac >= 0 ? { date: iso(date), zodiac: ANIMALS[zodiac][0] } : { date: iso(date) }
    };
  };

  // ---- four pillars ----
  var DAY_MASTER = [
    C("日主属木：像树一样向上生长，重视成长与方向，也需要被理解的空间。", "日主屬木：像樹一樣向上生長，重視成長與方向，也需要被理解的空間。", "Your day master is Wood: growing upward like a tree, valuing growth and direction, needing room to be understood."),
    C("日主属金：清晰、讲原则，重视公平与分寸，也要学会柔软地表达。", "日主屬金：清晰、講原則，重視公平與分寸，也要學會柔軟地表達。", "Your day master is Metal: clear and principled, valuing fairness and measure; practise expressing it gently."),
    C("日主属火：热情、外放，容易点亮别人，也要记得照顾自己的能量。", "日主屬火：熱情、外放，容易點亮別人，也要記得照顧自己的能量。", "Your day master is Fire: warm and outgoing, lighting others up; remember to tend your own energy."),
    C("日主属水：灵活、善于感受，能适应变化，也需要稳定的河道。", "日主屬水：靈活、善於感受，能適應變化，也需要穩定的河道。", "Your day master is Water: adaptable and perceptive, at ease with change, yet needing a steady channel."),
    C("日主属土：稳重、可靠，善于承载，也要留意不要承担过多。", "日主屬土：穩重、可靠，善於承載，也要留意不要承擔過多。", "Your day master is Earth: steady and reliable, a good support; take care not to carry too much.")
  ];
  function pillarsOf(lunar, withTime) {
    var chart = lunar.getEightChar();
    var names = [L("年柱", "年柱", "Year"), L("月柱", "月柱", "Month"), L("日柱", "日柱", "Day"), L("时柱", "時柱", "Hour")];
    var values = [chart.getYear(), chart.getMonth(), chart.getDay(), withTime ? chart.getTime() : null];
    return { chart: chart, names: names, values: values };
  }
  TOOLS.bazi = function (input) {
    var date = calendarDate(text(input, "birthDate"), L("请选择出生日期。", "請選擇出生日期。", "Choose your date of birth."));
    var time = parseTime(text(input, "birthTime")) || { h: 12, mi: 0 };
    var lib = calendar();
    var lunar = lib.Solar.fromYmdHms(date.y, date.m, date.d, time.h, time.mi, 0).getLunar();
    var p = pillarsOf(lunar, true), chart = p.chart;
    var counts = [0, 0, 0, 0, 0], master = STEMS.indexOf(chart.getDayGan());
    for (var i = 0; i < 4; i++) {
      counts[STEM_ELEMENT[STEMS.indexOf(p.values[i].charAt(0))]]++;
      counts[BRANCH_ELEMENT[BRANCHES.indexOf(p.values[i].charAt(1))]]++;
    }
    var order = [0, 2, 4, 1, 3], spread = [], missing = [], most = 0;
    for (var e = 0; e < 5; e++) {
      var k = order[e];
      spread.push(P(ELEMENTS[k]) + " " + counts[k]);
      if (counts[k] === 0) missing.push(P(ELEMENTS[k]));
      if (counts[k] > counts[most]) most = k;
    }
    var tenGods = [chart.getYearShiShenGan(), chart.getMonthShiShenGan(), L("日主", "日主", "Day master"), chart.getTimeShiShenGan()];
    var nayin = [chart.getYearNaYin(), chart.getMonthNaYin(), chart.getDayNaYin(), chart.getTimeNaYin()];
    var hidden = [chart.getYearHideGan(), chart.getMonthHideGan(), chart.getDayHideGan(), chart.getTimeHideGan()];
    var cards = [], nayinItems = [], godItems = [], hiddenItems = [];
    for (var j = 0; j < 4; j++) {
      var god = j === 2 ? tenGods[j] : word(tenGods[j]);
      cards.push(card({ code: "pillar-" + j, symbol: ganzhi(p.values[j]), title: god, position: p.names[j] }));
      nayinItems.push(p.names[j] + colon() + word(nayin[j]));
      godItems.push(p.names[j] + colon() + ganzhi(p.values[j].charAt(0)) + " · " + god);
      hiddenItems.push(p.names[j] + colon() + (LANG === 2 ? hidden[j].map(ganzhiEn).join(", ") : script(hidden[j].join("、"))));
    }
    var summary = [];
    for (var s = 0; s < 4; s++) summary.push(ganzhi(p.values[s]));
    var balance = F(L("八个字中{0}最多", "八個字中{0}最多", "{0} appears most often"), P(ELEMENTS[most])) + (missing.length ? F(L("，缺{0}。五行缺少不代表好坏，只是提示可以有意识地补充那一面。", "，缺{0}。五行缺少不代表好壞，只是提示可以有意識地補充那一面。", "; {0} is absent. A missing element is not good or bad, only a side you may wish to nourish."), join(missing)) : L("，五行俱全。", "，五行俱全。", "; all five elements are present."));
    return {
      title: L("八字四柱", "八字四柱", "Four Pillars"),
      summary: summary.join(" "),
      cards: cards,
      sections: [
        section(F(L("日主 · {0}", "日主 · {0}", "Day master · {0}"), ganzhi(chart.getDayGan()) + (LANG === 2 ? "" : P(ELEMENTS[STEM_ELEMENT[master]]))), P(DAY_MASTER[STEM_ELEMENT[master]])),
        section(L("五行分布", "五行分佈", "Five elements"), balance, [spread.join(" · ")]),
        section(L("十神", "十神", "Ten gods"), L("以日干为中心，看其余天干与你的关系。", "以日干為中心，看其餘天干與你的關係。", "Each stem seen in relation to your day stem."), godItems),
        section(L("纳音", "納音", "Na Yin"), null, nayinItems),
        section(L("地支藏干", "地支藏幹", "Hidden stems"), null, hiddenItems)
      ],
      note: F(L("按公历 {0} {1} 排盘：以立春为年界、以节气分月；时间按出生当地时间，未做真太阳时校正；23:00 以后的晚子时仍按当天日柱。仅作文化学习与自我反思。", "按公曆 {0} {1} 排盤：以立春為年界、以節氣分月；時間按出生當地時間，未做真太陽時校正；23:00 以後的晚子時仍按當天日柱。僅作文化學習與自我反思。", "Charted for {0} {1}: years turn at the Start of Spring and months at the solar terms; local clock time without solar-time correction; after 23:00 the day pillar stays on the same day. For cultural learning and reflection."), iso(date), pad2(time.h) + ":" + pad2(time.mi)),
      values: { birthDate: iso(date), birthTime: pad2(time.h) + ":" + pad2(time.mi), pillars: summary.join(" ") }
    };
  };

  // ---- birth calendar: month lists, lunar→solar conversion and the pillar chart ----
  TOOLS["birth-calendar"] = function (input) {
    var lib = calendar(), action = text(input, "action");
    if (action === "months") {
      var year = Number(input.year);
      if (!(year >= 1900 && year <= 2100)) fail(L("年份需在 1900 至 2100 年之间。", "年份需在 1900 至 2100 年之間。", "Choose a year between 1900 and 2100."));
      var months = lib.LunarYear.fromYear(year).getMonthsInYear(), list = [], labels = [];
      for (var i = 0; i < months.length; i++) list.push({ value: months[i].getMonth(), label: lunarMonthName(months[i].getMonth()), days: months[i].getDayCount() });
      for (var d = 1; d <= 30; d++) labels.push(LANG === 2 ? String(d) : DAY_NAMES[d - 1]);
      return { year: year, months: list, dayLabels: labels };
    }
    if (action === "solar") {
      var y = Number(input.year), m = Number(input.month), day = Number(input.day);
      try {
        if (!(y >= 1900 && y <= 2100) || m === 0 || Math.abs(m) > 12 || day < 1 || day > 30) throw new Error("range");
        var solar = lib.Lunar.fromYmd(y, m, day).getSolar();
        var value = { y: solar.getYear(), m: solar.getMonth(), d: solar.getDay() }, now = today();
        var inRange = epochDay(value.y, value.m, value.d) >= epochDay(1900, 1, 1) && epochDay(value.y, value.m, value.d) <= epochDay(now.y, now.m, now.d);
        return inRange ? { inRange: true, date: iso(value) } : { inRange: false, date: "" };
      } catch (outside) {
        return { inRange: false, date: "" };
      }
    }
    var date = calendarDate(text(input, "date"), L("请选择出生日期。", "請選擇出生日期。", "Choose your date of birth."));
    var time = parseTime(text(input, "time"));
    var lunar = lib.Solar.fromYmdHms(date.y, date.m, date.d, time ? time.h : 12, time ? time.mi : 0, 0).getLunar();
    var p = pillarsOf(lunar, time != null), pillars = [];
    for (var k = 0; k < 4; k++) pillars.push([p.names[k], p.values[k] == null ? null : ganzhi(p.values[k])]);
    return {
      chart: {
        lunarLabel: LANG === 2 ? F("{0}, day {1} ({2} year)", lunarMonthName(lunar.getMonth()), lunar.getDay(), ganzhiEn(lunar.getYearInGanZhi()))
          : ganzhi(lunar.getYearInGanZhi()) + L("年", "年", "") + lunarMonthName(lunar.getMonth()) + lunarDayName(lunar.getDay()),
        lunar: { year: lunar.getYear(), month: lunar.getMonth(), day: lunar.getDay() },
        pillars: pillars
      }
    };
  };

  // ---- xiao liu ren ----
  var PALACES = [
    { id: "daan", name: C("大安", "大安", "Da'an"), element: C("木", "木", "Wood"), position: C("青龙 · 东方", "青龍 · 東方", "Azure Dragon · East"),
      summary: C("大安是安稳的一宫：事情的底子是稳的，不必急着推动，按部就班就好。", "大安是安穩的一宮：事情的底子是穩的，不必急著推動，按部就班就好。", "Da'an is the palace of calm: the ground under this matter is steady. No need to hurry; go step by step."),
      keywords: [C("安稳", "安穩", "steady"), C("守成", "守成", "holding"), C("从容", "從容", "unhurried")],
      guidance: [C("先把已经确定的部分做好，不急着扩大。", "先把已經確定的部分做好，不急著擴大。", "Do the parts that are already settled well before widening the scope."), C("适合维持现状、修补细节，而不是推翻重来。", "適合維持現狀、修補細節，而不是推翻重來。", "Good for maintaining and repairing details rather than starting over.")],
      prompt: C("如果不着急，我会怎样安排这件事？", "如果不著急，我會怎樣安排這件事？", "If there were no rush, how would I arrange this?") },
    { id: "liulian", name: C("留连", "留連", "Liulian"), element: C("水", "水", "Water"), position: C("玄武 · 北方", "玄武 · 北方", "Black Tortoise · North"),
      summary: C("留连是拖延与反复的一宫：事情可能一时定不下来，需要耐心和更多信息。", "留連是拖延與反覆的一宮：事情可能一時定不下來，需要耐心和更多資訊。", "Liulian is the palace of lingering: the matter may not settle soon. It needs patience and more information."),
      keywords: [C("拖延", "拖延", "delay"), C("反复", "反覆", "back and forth"), C("等待", "等待", "waiting")],
      guidance: [C("先问清楚卡住的是哪一环，而不是一再催促。", "先問清楚卡住的是哪一環，而不是一再催促。", "Find out which link is stuck rather than pushing again and again."), C("给自己设一个再看的时间点，到时再决定。", "給自己設一個再看的時間點，到時再決定。", "Set a time to look again, and decide then.")],
      prompt: C("这件事里，真正让我犹豫的是什么？", "這件事裡，真正讓我猶豫的是什麼？", "What is it in this matter that truly makes me hesitate?") },
    { id: "suxi", name: C("速喜", "速喜", "Suxi"), element: C("火", "火", "Fire"), position: C("朱雀 · 南方", "朱雀 · 南方", "Vermilion Bird · South"),
      summary: C("速喜是快而明朗的一宫：消息来得快，适合主动沟通、趁热行动。", "速喜是快而明朗的一宮：消息來得快，適合主動溝通、趁熱行動。", "Suxi is the palace of quick joy: news travels fast. Reach out and act while things are warm."),
      keywords: [C("消息", "消息", "news"), C("明朗", "明朗", "clarity"), C("行动", "行動", "action")],
      guidance: [C("想说的话可以今天就说出口。", "想說的話可以今天就說出口。", "Say what you want to say today."), C("抓住眼前的机会，但别忘了确认细节。", "抓住眼前的機會，但別忘了確認細節。", "Take the chance in front of you, and still confirm the details.")],
      prompt: C("如果现在就迈出一小步，会是哪一步？", "如果現在就邁出一小步，會是哪一步？", "If I took one small step right now, what would it be?") },
    { id: "chikou", name: C("赤口", "赤口", "Chikou"), element: C("金", "金", "Metal"), position: C("白虎 · 西方", "白虎 · 西方", "White Tiger · West"),
      summary: C("赤口是口舌与摩擦的一宫：容易说快了话，先稳住情绪再沟通。", "赤口是口舌與摩擦的一宮：容易說快了話，先穩住情緒再溝通。", "Chikou is the palace of sharp words: it is easy to speak too fast. Steady your feelings before you talk."),
      keywords: [C("口舌", "口舌", "sharp words"), C("摩擦", "摩擦", "friction"), C("谨慎", "謹慎", "caution")],
      guidance: [C("重要的对话先写下要点，避免临场说气话。", "重要的對話先寫下要點，避免臨場說氣話。", "Write down your key points before an important talk so anger doesn't speak for you."), C("把事实和感受分开说。", "把事實和感受分開說。", "Separate the facts from your feelings when you speak.")],
      prompt: C("我想被理解的那一点，可以怎样温和地说出来？", "我想被理解的那一點，可以怎樣溫和地說出來？", "How could I say the thing I want understood, gently?") },
    { id: "xiaoji", name: C("小吉", "小吉", "Xiaoji"), element: C("水", "水", "Water"), position: C("六合 · 北方", "六合 · 北方", "Six Harmonies · North"),
      summary: C("小吉是小有顺遂的一宫：会有人帮一把，适合合作与请教。", "小吉是小有順遂的一宮：會有人幫一把，適合合作與請教。", "Xiaoji is the palace of small fortune: someone may lend a hand. Good for working together and asking for advice."),
      keywords: [C("贵人", "貴人", "helpers"), C("合作", "合作", "cooperation"), C("小成", "小成", "small success")],
      guidance: [C("开口请教一个信任的人。", "開口請教一個信任的人。", "Ask someone you trust for advice."), C("先求小成，再求圆满。", "先求小成，再求圓滿。", "Aim for a small success first, completeness later.")],
      prompt: C("谁可能愿意在这件事上帮我一把？", "誰可能願意在這件事上幫我一把？", "Who might be willing to help me with this?") },
    { id: "kongwang", name: C("空亡", "空亡", "Kongwang"), element: C("土", "土", "Earth"), position: C("勾陈 · 中央", "勾陳 · 中央", "Hook Array · Centre"),
      summary: C("空亡是落空的一宫：期待可能和现实不一致，适合停下来重新确认。", "空亡是落空的一宮：期待可能和現實不一致，適合停下來重新確認。", "Kongwang is the palace of emptiness: hopes and reality may not match. Pause and check again."),
      keywords: [C("落空", "落空", "falling through"), C("重新确认", "重新確認", "re-checking"), C("放下", "放下", "letting go")],
      guidance: [C("先核对信息是否可靠，不要只凭想象推进。", "先核對資訊是否可靠，不要只憑想像推進。", "Check whether your information is reliable before acting on imagination."), C("允许这件事暂时没有结果。", "允許這件事暫時沒有結果。", "Allow this matter to have no result for now.")],
      prompt: C("如果这件事暂时不成，我还可以照顾好什么？", "如果這件事暫時不成，我還可以照顧好什麼？", "If this does not work out for now, what can I still take care of?") }
  ];
  TOOLS.xiaoliuren = function (input) {
    var date = calendarDate(text(input, "date") || iso(today()));
    var time = parseTime(text(input, "time")) || { h: new Date().getHours(), mi: 0 };
    var branchKey = text(input, "hourBranch"), branch;
    if (branchKey !== "") {
      branch = Number(branchKey);
      if (!(branch >= 0 && branch <= 11 && Math.floor(branch) === branch)) fail(L("请选择时辰。", "請選擇時辰。", "Choose an hour."));
    } else branch = hourBranch(time);
    var lunar = calendar().Solar.fromYmd(date.y, date.m, date.d).getLunar();
    var month = Math.abs(lunar.getMonth()), day = lunar.getDay();
    var atMonth = (month - 1) % 6, atDay = (atMonth + day - 1) % 6, atHour = (atDay + branch) % 6;
    // Counting order on the palm: 大安 留连 速喜 赤口 小吉 空亡.
    function palaceBrief(index) { var p = PALACES[index]; return { id: p.id, name: P(p.name), position: P(p.position), element: P(p.element) }; }
    var steps = [
      { label: L("月", "月", "Month"), value: month, palaceId: PALACES[atMonth].id, palaceName: P(PALACES[atMonth].name) },
      { label: L("日", "日", "Day"), value: day, palaceId: PALACES[atDay].id, palaceName: P(PALACES[atDay].name) },
      { label: L("时", "時", "Hour"), value: branch + 1, palaceId: PALACES[atHour].id, palaceName: P(PALACES[atHour].name) }
    ];
    var landed = PALACES[atHour], palaces = [];
    for (var i = 0; i < 6; i++) palaces.push(palaceBrief(i));
    var hourName = LANG === 2 ? BRANCH_EN[branch] + " hour" : script(BRANCHES.charAt(branch)) + L("时", "時", "");
    var palace = palaceBrief(atHour);
    palace.summary = P(landed.summary);
    palace.keywords = landed.keywords.map(P);
    palace.guidance = landed.guidance.map(P);
    palace.prompt = P(landed.prompt);
    var question = text(input, "question", 500);
    return {
      title: F(L("小六壬 · {0}", "小六壬 · {0}", "Xiao Liu Ren · {0}"), palace.name),
      summary: F(L("{0} → {1} → {2}", "{0} → {1} → {2}", "{0} → {1} → {2}"), steps[0].palaceName, steps[1].palaceName, steps[2].palaceName),
      xiaoliuren: {
        lunarText: lunarDateText(lunar) + " · " + hourName,
        steps: steps, palace: palace, palaces: palaces,
        note: F(L("从大安起正月，按农历月数到月宫；从月宫起初一数到日宫；再从日宫起子时数到时宫。这次用的是农历{0}月{1}日、{2}（第 {3} 个时辰）。", "從大安起正月，按農曆月數到月宮；從月宮起初一數到日宮；再從日宮起子時數到時宮。這次用的是農曆{0}月{1}日、{2}（第 {3} 個時辰）。", "Start at Da'an for the first lunar month and count to the month palace; from there count the lunar day; from the day palace count the double-hours from Zi. This time: lunar month {0}, day {1}, {2} (double-hour {3})."), month, day, hourName, branch + 1)
      },
      values: { question: question, date: iso(date), time: pad2(time.h) + ":" + pad2(time.mi), hourBranch: String(branch), palace: landed.id }
    };
  };

  // ---------------------------------------------------------------------------------------------
  // Tarot: the full 78-card deck. Ids are major-00 … major-21 and <suit>-01 … <suit>-14, where
  // 01 is the ace and 11–14 are page, knight, queen and king. Minor-card meanings combine the
  // suit's domain with the rank's stage.
  // ---------------------------------------------------------------------------------------------
  var MAJORS = [
    [C("愚人", "愚人", "The Fool"), C("新的开始、好奇、轻装上路", "新的開始、好奇、輕裝上路", "new beginnings, curiosity, travelling light"), C("冲动、准备不足", "衝動、準備不足", "impulsiveness, being unprepared"), C("如果不怕出错，我想尝试什么？", "如果不怕出錯，我想嘗試什麼？", "If I weren't afraid of mistakes, what would I try?")],
    [C("魔术师", "魔術師", "The Magician"), C("资源就在手中、行动、专注", "資源就在手中、行動、專注", "the tools are in your hands, action, focus"), C("分心、能力没有被好好使用", "分心、能力沒有被好好使用", "scattered focus, skills left unused"), C("我手上已经有哪些可以用的资源？", "我手上已經有哪些可以用的資源？", "What resources do I already have in hand?")],
    [C("女祭司", "女祭司", "The High Priestess"), C("直觉、沉静、内在的知道", "直覺、沉靜、內在的知道", "intuition, stillness, inner knowing"), C("忽略内心的声音、信息不透明", "忽略內心的聲音、資訊不透明", "ignoring your inner voice, hidden information"), C("安静下来时，我心里知道什么？", "安靜下來時，我心裡知道什麼？", "When I am quiet, what do I already know?")],
    [C("皇后", "皇后", "The Empress"), C("滋养、丰盛、创造", "滋養、豐盛、創造", "nurture, abundance, creativity"), C("过度付出、忽略照顾自己", "過度付出、忽略照顧自己", "over-giving, neglecting self-care"), C("我可以怎样滋养自己？", "我可以怎樣滋養自己？", "How can I nourish myself?")],
    [C("皇帝", "皇帝", "The Emperor"), C("结构、责任、稳定的边界", "結構、責任、穩定的邊界", "structure, responsibility, firm boundaries"), C("控制过度、僵硬", "控制過度、僵硬", "too much control, rigidity"), C("这件事需要怎样的秩序？", "這件事需要怎樣的秩序？", "What kind of order does this need?")],
    [C("教皇", "教皇", "The Hierophant"), C("传统、学习、共同的信念", "傳統、學習、共同的信念", "tradition, learning, shared beliefs"), C("挑战惯例、寻找自己的路", "挑戰慣例、尋找自己的路", "questioning convention, finding your own way"), C("我依循的规则里，哪些仍然适合我？", "我依循的規則裡，哪些仍然適合我？", "Which of the rules I follow still fit me?")],
    [C("恋人", "戀人", "The Lovers"), C("连结、选择、价值一致", "連結、選擇、價值一致", "connection, choice, aligned values"), C("价值冲突、犹豫不决", "價值衝突、猶豫不決", "conflicting values, indecision"), C("我的选择与我在乎的事一致吗？", "我的選擇與我在乎的事一致嗎？", "Does my choice match what I care about?")],
    [C("战车", "戰車", "The Chariot"), C("意志、前进、掌握方向", "意志、前進、掌握方向", "willpower, momentum, steering"), C("方向分散、失去掌控", "方向分散、失去掌控", "pulling in different directions, losing control"), C("我真正想去哪里？", "我真正想去哪裡？", "Where do I truly want to go?")],
    [C("力量", "力量", "Strength"), C("温柔的力量、勇气、耐心", "溫柔的力量、勇氣、耐心", "gentle strength, courage, patience"), C("自我怀疑、情绪失衡", "自我懷疑、情緒失衡", "self-doubt, emotions out of balance"), C("我可以怎样温柔地坚持？", "我可以怎樣溫柔地堅持？", "How can I persist gently?")],
    [C("隐士", "隱士", "The Hermit"), C("独处、反思、寻找真相", "獨處、反思、尋找真相", "solitude, reflection, seeking truth"), C("孤立、逃避", "孤立、逃避", "isolation, withdrawal"), C("我需要独处来想清楚什么？", "我需要獨處來想清楚什麼？", "What do I need time alone to think through?")],
    [C("命运之轮", "命運之輪", "Wheel of Fortune"), C("转变、循环、时机", "轉變、循環、時機", "change, cycles, timing"), C("阻滞、抗拒变化", "阻滯、抗拒變化", "stuck cycles, resisting change"), C("此刻正在转动的是什么？", "此刻正在轉動的是什麼？", "What is turning right now?")],
    [C("正义", "正義", "Justice"), C("公平、真相、因果", "公平、真相、因果", "fairness, truth, cause and effect"), C("失衡、逃避责任", "失衡、逃避責任", "imbalance, avoiding accountability"), C("怎样做对所有人都公平？", "怎樣做對所有人都公平？", "What would be fair to everyone involved?")],
    [C("倒吊人", "倒吊人", "The Hanged Man"), C("暂停、换个角度、放下", "暫停、換個角度、放下", "pause, a new angle, surrender"), C("拖延、无谓的牺牲", "拖延、無謂的犧牲", "stalling, needless sacrifice"), C("换个角度看，会看见什么？", "換個角度看，會看見什麼？", "What do I see from another angle?")],
    [C("死神", "死神", "Death"), C("结束与转化、告别", "結束與轉化、告別", "endings and transformation, letting go"), C("抗拒结束、停滞", "抗拒結束、停滯", "resisting an ending, stagnation"), C("什么已经到了该告别的时候？", "什麼已經到了該告別的時候？", "What is ready to be let go?")],
    [C("节制", "節制", "Temperance"), C("平衡、调和、耐心", "平衡、調和、耐心", "balance, blending, patience"), C("失衡、过度", "失衡、過度", "imbalance, excess"), C("哪里需要多一点调和？", "哪裡需要多一點調和？", "Where is a little more balance needed?")],
    [C("恶魔", "惡魔", "The Devil"), C("执着、诱惑、看见束缚", "執著、誘惑、看見束縛", "attachment, temptation, seeing your chains"), C("松绑、重获自由", "鬆綁、重獲自由", "loosening ties, reclaiming freedom"), C("是什么在牵制我？", "是什麼在牽制我？", "What is holding me in place?")],
    [C("高塔", "高塔", "The Tower"), C("突变、觉醒、旧结构瓦解", "突變、覺醒、舊結構瓦解", "sudden change, awakening, old structures falling"), C("逃避必要的改变", "逃避必要的改變", "avoiding a needed change"), C("如果旧的不再稳固，我想重建什么？", "如果舊的不再穩固，我想重建什麼？", "If the old no longer stands, what do I want to rebuild?")],
    [C("星星", "星星", "The Star"), C("希望、疗愈、信心", "希望、療愈、信心", "hope, healing, faith"), C("失去信心、灰心", "失去信心、灰心", "lost faith, discouragement"), C("什么让我重新有了希望？", "什麼讓我重新有了希望？", "What gives me hope again?")],
    [C("月亮", "月亮", "The Moon"), C("不确定、潜意识、想象", "不確定、潛意識、想像", "uncertainty, the unconscious, imagination"), C("迷雾渐散、面对恐惧", "迷霧漸散、面對恐懼", "the fog lifting, facing fears"), C("我的担心里，哪些是真的？", "我的擔心裡，哪些是真的？", "Which of my worries are real?")],
    [C("太阳", "太陽", "The Sun"), C("喜悦、清晰、活力", "喜悅、清晰、活力", "joy, clarity, vitality"), C("暂时的阴霾、过度乐观", "暫時的陰霾、過度樂觀", "a passing cloud, overoptimism"), C("什么让我感到真正的快乐？", "什麼讓我感到真正的快樂？", "What brings me real joy?")],
    [C("审判", "審判", "Judgement"), C("觉醒、召唤、重新评估", "覺醒、召喚、重新評估", "awakening, a calling, reassessment"), C("自我批判、犹豫不决", "自我批判、猶豫不決", "self-criticism, hesitation"), C("我听见了什么召唤？", "我聽見了什麼召喚？", "What calling do I hear?")],
    [C("世界", "世界", "The World"), C("完成、整合、圆满", "完成、整合、圓滿", "completion, integration, wholeness"), C("未完成、还差最后一步", "未完成、還差最後一步", "unfinished, one last step missing"), C("完成之后，我想带着什么继续？", "完成之後，我想帶著什麼繼續？", "After this ends, what do I carry forward?")]
  ];
  var SUITS = [
    { id: "wands", name: C("权杖", "權杖", "Wands"), domain: C("行动、热情与创造", "行動、熱情與創造", "action, passion and creativity"), mark: "♣" },
    { id: "cups", name: C("圣杯", "聖盃", "Cups"), domain: C("情感、关系与直觉", "情感、關係與直覺", "feelings, relationships and intuition"), mark: "♥" },
    { id: "swords", name: C("宝剑", "寶劍", "Swords"), domain: C("思考、沟通与抉择", "思考、溝通與抉擇", "thought, communication and decisions"), mark: "♠" },
    { id: "pentacles", name: C("星币", "星幣", "Pentacles"), domain: C("金钱、身体与现实", "金錢、身體與現實", "money, the body and practical life"), mark: "♦" }
  ];
  var RANKS = [
    [C("王牌", "王牌", "Ace"), C("新的种子、开始", "新的種子、開始", "a new seed, a beginning"), C("开始受阻", "開始受阻", "a delayed start"), "A"],
    [C("二", "二", "Two"), C("平衡与选择", "平衡與選擇", "balance and choice"), C("难以取舍", "難以取捨", "a hard choice"), "2"],
    [C("三", "三", "Three"), C("成长与合作", "成長與合作", "growth and collaboration"), C("合作不顺", "合作不順", "friction in collaboration"), "3"],
    [C("四", "四", "Four"), C("稳定与休整", "穩定與休整", "stability and rest"), C("停滞或固守", "停滯或固守", "stagnation or clinging"), "4"],
    [C("五", "五", "Five"), C("挑战与冲突", "挑戰與衝突", "challenge and conflict"), C("冲突过去、开始修复", "衝突過去、開始修復", "conflict easing, repair beginning"), "5"],
    [C("六", "六", "Six"), C("调和与流动", "調和與流動", "harmony and exchange"), C("付出失衡", "付出失衡", "uneven give and take"), "6"],
    [C("七", "七", "Seven"), C("评估与坚持", "評估與堅持", "assessment and perseverance"), C("动摇、缺乏耐心", "動搖、缺乏耐心", "wavering, impatience"), "7"],
    [C("八", "八", "Eight"), C("变化与专注", "變化與專注", "movement and focus"), C("分散、拖延", "分散、拖延", "scattered effort, delay"), "8"],
    [C("九", "九", "Nine"), C("接近完成", "接近完成", "nearly there"), C("焦虑、疲惫", "焦慮、疲憊", "anxiety, fatigue"), "9"],
    [C("十", "十", "Ten"), C("一个循环的完成", "一個循環的完成", "the close of a cycle"), C("负担过重", "負擔過重", "too heavy a load"), "10"],
    [C("侍从", "侍從", "Page"), C("学习与消息", "學習與消息", "learning and news"), C("不成熟、三分钟热度", "不成熟、三分鐘熱度", "immaturity, short-lived enthusiasm"), "P"],
    [C("骑士", "騎士", "Knight"), C("行动与追求", "行動與追求", "pursuit and action"), C("鲁莽或停滞", "魯莽或停滯", "recklessness or stalling"), "Kn"],
    [C("王后", "王后", "Queen"), C("成熟的内在力量", "成熟的內在力量", "mature inner strength"), C("情绪化、过度保护", "情緒化、過度保護", "moodiness, overprotection"), "Q"],
    [C("国王", "國王", "King"), C("掌控与责任", "掌控與責任", "mastery and responsibility"), C("固执、滥用权威", "固執、濫用權威", "stubbornness, misused authority"), "K"]
  ];
  var ROMAN = ["0", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII", "XIII", "XIV", "XV", "XVI", "XVII", "XVIII", "XIX", "XX", "XXI"];
  var TAROT_SIZE = 78;

  function tarotId(index) {
    if (index < 22) return "major-" + pad2(index);
    var minor = index - 22;
    return SUITS[Math.floor(minor / 14)].id + "-" + pad2(minor % 14 + 1);
  }
  function tarotIndex(id) {
    var match = /^(major|wands|cups|swords|pentacles)-(\d{2})$/.exec(String(id || ""));
    if (!match) return -1;
    var n = Number(match[2]);
    if (match[1] === "major") return n <= 21 ? n : -1;
    for (var s = 0; s < 4; s++) if (SUITS[s].id === match[1]) return n >= 1 && n <= 14 ? 22 + s * 14 + n - 1 : -1;
    return -1;
  }
  // Full description of one card; reversed picks the reversed keywords.
  function tarotCard(index, reversed) {
    var id = tarotId(index), name, nameEn, number, symbol, upright, down, prompt, keyword;
    if (index < 22) {
      var major = MAJORS[index];
      name = P(major[0]); nameEn = major[0][2]; number = ROMAN[index]; symbol = ROMAN[index];
      upright = P(major[1]); down = P(major[2]); prompt = P(major[3]);
      keyword = upright.split(LANG === 2 ? ", " : "、")[0];
    } else {
      var suit = SUITS[Math.floor((index - 22) / 14)], rank = RANKS[(index - 22) % 14];
      name = LANG === 2 ? rank[0][2] + " of " + suit.name[2] : P(suit.name) + P(rank[0]);
      nameEn = rank[0][2] + " of " + suit.name[2];
      number = P(suit.name) + " · " + (LANG === 2 ? rank[0][2] : P(rank[0]));
      symbol = rank[3] + " " + suit.mark;
      upright = F(L("{0}：{1}", "{0}：{1}", "{0}: {1}"), P(suit.domain), P(rank[1]));
      down = F(L("{0}：{1}", "{0}：{1}", "{0}: {1}"), P(suit.domain), P(rank[2]));
      prompt = F(L("关于{0}，「{1}」此刻在提醒我什么？", "關於{0}，「{1}」此刻在提醒我什麼？", "In {0}, what is “{1}” asking of me now?"), P(suit.domain), P(rank[1]));
      keyword = P(rank[1]).split(LANG === 2 ? ", " : "、")[0];
    }
    return {
      id: id, code: "tarot-" + id, name: name, displayName: name, title: name, nameEn: nameEn, number: number, symbol: symbol,
      reversed: !!reversed, keyword: keyword, keywords: keywords(index, reversed),
      meaning: reversed ? down : upright, prompt: prompt
    };
  }
  // Keywords of one side of a card: the major's list, or the rank's stage for a minor card.
  function keywords(index, reversed) {
    var source = index < 22 ? MAJORS[index][reversed ? 2 : 1] : RANKS[(index - 22) % 14][reversed ? 2 : 1];
    return P(source).split(LANG === 2 ? ", " : "、");
  }
  function orientation(reversed) { return reversed ? L("逆位", "逆位", "reversed") : L("正位", "正位", "upright"); }

  var TAROT_SPREADS = {
    single: [C("今日焦点", "今日焦點", "Daily focus")],
    triangle: [C("过去", "過去", "Past"), C("现在", "現在", "Present"), C("方向", "方向", "Direction")],
    cross: [C("现况", "現況", "Situation"), C("阻碍", "阻礙", "Obstacle"), C("根源", "根源", "Root"), C("可能", "可能", "Possibility"), C("建议", "建議", "Advice")],
    relationship: [C("我", "我", "You"), C("对方", "對方", "The other person"), C("关系", "關係", "The relationship")],
    career: [C("现况", "現況", "Where you are"), C("挑战", "挑戰", "Challenge"), C("方向", "方向", "Direction")],
    choice: [C("路径一 · 现况", "路徑一 · 現況", "Path one · now"), C("路径一 · 发展", "路徑一 · 發展", "Path one · unfolding"), C("路径二 · 现况", "路徑二 · 現況", "Path two · now"), C("路径二 · 发展", "路徑二 · 發展", "Path two · unfolding"), C("你真正在意的", "你真正在意的", "What you truly care about")]
  };
  var TAROT_SPREAD_NAMES = { single: C("每日一张", "每日一張", "Daily focus"), triangle: C("时间之流", "時間之流", "Past · present · direction"), cross: C("五牌探索", "五牌探索", "Five-card exploration"), relationship: C("关系对话", "關係對話", "Relationship dialogue"), career: C("事业探索", "事業探索", "Work & purpose"), choice: C("两条路径", "兩條路徑", "Two paths") };

  TOOLS["tarot-classic"] = function (input, entropy) {
    var spread = text(input, "spread") || "triangle";
    if (!own(TAROT_SPREADS, spread)) fail(L("请选择牌阵。", "請選擇牌陣。", "Choose a spread."));
    var seed = seedOf(input, entropy), next = random(Number(seed)), order = shuffled(TAROT_SIZE, next);
    var positions = TAROT_SPREADS[spread], cards = [], sections = [], names = [], majors = 0, suits = [0, 0, 0, 0], ids = [];
    for (var i = 0; i < positions.length; i++) {
      var reversed = next() < 0.5, c = tarotCard(order[i], reversed);
      c.position = P(positions[i]);
      cards.push(c);
      ids.push(c.id + (reversed ? ":r" : ""));
      names.push(c.name + (reversed ? L("（逆位）", "（逆位）", " (reversed)") : ""));
      if (order[i] < 22) majors++; else suits[Math.floor((order[i] - 22) / 14)]++;
      sections.push(section(F(L("{0} · {1}（{2}）", "{0} · {1}（{2}）", "{0} · {1} ({2})"), c.position, c.name, orientation(reversed)), c.meaning, [c.prompt]));
    }
    var strongest = 0;
    for (var s = 1; s < 4; s++) if (suits[s] > suits[strongest]) strongest = s;
    var overview = majors * 2 >= cards.length && cards.length > 1
      ? L("大阿卡纳占了一半以上：这件事关乎较大的人生主题，值得慢慢想。", "大阿卡納佔了一半以上：這件事關乎較大的人生主題，值得慢慢想。", "Major Arcana make up half or more: this touches a larger life theme worth taking slowly.")
      : suits[strongest] > 1
        ? F(L("{0}牌最多：重点落在{1}。", "{0}牌最多：重點落在{1}。", "{0} lead: the focus is on {1}."), P(SUITS[strongest].name), P(SUITS[strongest].domain))
        : L("牌面分布均匀：可以从几个不同的角度看这件事。", "牌面分佈均勻：可以從幾個不同的角度看這件事。", "The cards are evenly spread: look at this from several angles.");
    sections.unshift(section(L("牌阵概览", "牌陣概覽", "Overview"), overview, [F(L("大阿卡纳 {0} 张 · 权杖 {1} · 圣杯 {2} · 宝剑 {3} · 星币 {4}", "大阿卡納 {0} 張 · 權杖 {1} · 聖盃 {2} · 寶劍 {3} · 星幣 {4}", "Major Arcana {0} · Wands {1} · Cups {2} · Swords {3} · Pentacles {4}"), majors, suits[0], suits[1], suits[2], suits[3])]));
    return {
      title: F(L("韦特塔罗 · {0}", "韋特塔羅 · {0}", "Waite Tarot · {0}"), P(TAROT_SPREAD_NAMES[spread])),
      summary: join(names, LANG === 2 ? " · " : " · "),
      cards: cards, sections: sections,
      note: L("从完整 78 张牌中洗牌抽取，正逆位各占一半机会。牌义只是一种看事情的角度，不预测结果。", "從完整 78 張牌中洗牌抽取，正逆位各佔一半機會。牌義只是一種看事情的角度，不預測結果。", "Drawn from a shuffled full deck of 78 cards, each with an even chance of appearing reversed. The meanings offer a perspective, not a prediction."),
      values: { spread: spread, question: text(input, "question", 500), seed: seed, cards: ids.join(",") }
    };
  };

  // Daily card: either the card for an id, or a pick among seven face-down cards, derived from the
  // owner's seed and the date so the same pick on the same day gives the same card.
  TOOLS["daily-tarot"] = function (input) {
    var index;
    if (input.cardId != null && input.cardId !== "") {
      index = tarotIndex(input.cardId);
      if (index < 0) fail(L("没有找到这张牌。", "沒有找到這張牌。", "That card was not found."));
    } else {
      var seed = text(input, "seed", 200), date = parseDate(text(input, "date")), pick = Number(input.pick);
      if (!seed || !(pick >= 0 && pick <= 6 && Math.floor(pick) === pick)) fail(L("请选择一张牌。", "請選擇一張牌。", "Choose a card."));
      var order = shuffled(TAROT_SIZE, random(hash("wuven:daily-tarot:" + seed + ":" + iso(date))));
      index = order[pick];
    }
    var c = tarotCard(index, false);
    return { id: c.id, number: c.number, name: c.name, displayName: c.name, nameEn: c.nameEn, meaning: c.meaning, keyword: c.keyword, symbol: c.symbol, question: c.prompt, image: "" };
  };

  // Tarot reflection: one or three upright cards, either drawn now or given back by id.
  TOOLS["experience-tarot"] = function (input, entropy) {
    var layout = text(input, "layout") === "one" ? "one" : "three";
    var question = text(input, "question", 1000), indexes = [];
    if (Array.isArray(input.cards) && input.cards.length) {
      if (input.cards.length > 3) fail(L("牌数不正确。", "牌數不正確。", "Wrong number of cards."));
      for (var i = 0; i < input.cards.length; i++) {
        var index = tarotIndex(input.cards[i]);
        if (index < 0 || indexes.indexOf(index) >= 0) fail(L("没有找到这张牌。", "沒有找到這張牌。", "That card was not found."));
        indexes.push(index);
      }
    } else {
      var order = shuffled(TAROT_SIZE, random(Number(entropy)));
      indexes = order.slice(0, layout === "one" ? 1 : 3);
    }
    var positions = indexes.length === 1 ? [C("此刻的提醒", "此刻的提醒", "A reminder for now")]
      : [C("现在的我", "現在的我", "Where I am"), C("我忽略的", "我忽略的", "What I overlook"), C("可以尝试的", "可以嘗試的", "What I could try")];
    var cards = [], names = [];
    for (var j = 0; j < indexes.length; j++) {
      var c = tarotCard(indexes[j], false);
      c.position = P(positions[j % positions.length]);
      c.interpretation = question
        ? F(L("带着「{0}」来看，{1}提醒你：{2}", "帶著「{0}」來看，{1}提醒你：{2}", "With “{0}” in mind, {1} asks: {2}"), question, c.name, c.prompt)
        : F(L("{0}提醒你：{1}", "{0}提醒你：{1}", "{0} asks: {1}"), c.name, c.prompt);
      cards.push(c);
      names.push(c.name);
    }
    return {
      title: F(L("塔罗问心 · {0}", "塔羅問心 · {0}", "Tarot Reflection · {0}"), join(names, " · ")),
      summary: question ? F(L("「{0}」· {1}", "「{0}」· {1}", "“{0}” · {1}"), question, join(names)) : join(names),
      layout: layout, cards: cards
    };
  };

  // ---------------------------------------------------------------------------------------------
  // Oracle decks: Lenormand (36 cards, codes lenormand-01 … 36), the Wuven Sibilla scenes (52,
  // sibilla-01 … 52) and the flower. A seed shuffles the deck; hand-picked grid positions, when
  // given, choose cards from that shuffled order, so seed plus selection replays a draw.
  // ---------------------------------------------------------------------------------------------
  // name, keywords, tone (+1 encouraging, -1 cautionary, 0 neutral) for the yes-no spread.
  var LENORMAND = [
    [C("骑士", "騎士", "Rider"), C("消息、来访、速度", "消息、來訪、速度", "news, a visit, speed"), 1], [C("幸运草", "幸運草", "Clover"), C("小幸运、机会", "小幸運、機會", "small luck, a chance"), 1],
    [C("船", "船", "Ship"), C("旅行、远方、变动", "旅行、遠方、變動", "travel, distance, change"), 0], [C("房子", "房子", "House"), C("家、安全感、家人", "家、安全感、家人", "home, security, family"), 1],
    [C("树", "樹", "Tree"), C("健康、成长、根基", "健康、成長、根基", "health, growth, roots"), 0], [C("云", "雲", "Clouds"), C("困惑、不明朗", "困惑、不明朗", "confusion, unclear skies"), -1],
    [C("蛇", "蛇", "Snake"), C("复杂、绕路、诱惑", "複雜、繞路、誘惑", "complication, detours, temptation"), -1], [C("棺材", "棺材", "Coffin"), C("结束、休止、转变", "結束、休止、轉變", "endings, rest, transition"), -1],
    [C("花束", "花束", "Bouquet"), C("礼物、欣赏、愉快", "禮物、欣賞、愉快", "a gift, appreciation, pleasure"), 1], [C("镰刀", "鐮刀", "Scythe"), C("突然、决断、切割", "突然、決斷、切割", "suddenness, a decision, cutting"), -1],
    [C("鞭子", "鞭子", "Whip"), C("争执、重复、练习", "爭執、重複、練習", "arguments, repetition, practice"), -1], [C("鸟", "鳥", "Birds"), C("交谈、紧张、成对", "交談、緊張、成對", "conversation, nerves, pairs"), 0],
    [C("孩子", "孩子", "Child"), C("新的开始、纯真、小事", "新的開始、純真、小事", "a new start, innocence, something small"), 1], [C("狐狸", "狐狸", "Fox"), C("警觉、策略、工作", "警覺、策略、工作", "alertness, strategy, work"), -1],
    [C("熊", "熊", "Bear"), C("力量、资源、保护", "力量、資源、保護", "strength, resources, protection"), 0], [C("星星", "星星", "Stars"), C("希望、方向、灵感", "希望、方向、靈感", "hope, direction, inspiration"), 1],
    [C("鹳鸟", "鸛鳥", "Stork"), C("变化、搬迁、改进", "變化、搬遷、改進", "change, moving, improvement"), 1], [C("狗", "狗", "Dog"), C("朋友、忠诚、信任", "朋友、忠誠、信任", "friends, loyalty, trust"), 1],
    [C("塔", "塔", "Tower"), C("机构、独立、界限", "機構、獨立、界限", "institutions, independence, boundaries"), 0], [C("花园", "花園", "Garden"), C("社交、公开、群体", "社交、公開、群體", "social life, the public, groups"), 1],
    [C("山", "山", "Mountain"), C("阻碍、延迟、考验", "阻礙、延遲、考驗", "obstacles, delay, a test"), -1], [C("十字路口", "十字路口", "Crossroads"), C("选择、多条路", "選擇、多條路", "choices, many paths"), 0],
    [C("老鼠", "老鼠", "Mice"), C("消耗、担心、流失", "消耗、擔心、流失", "erosion, worry, loss"), -1], [C("心", "心", "Heart"), C("爱、热情、善意", "愛、熱情、善意", "love, warmth, kindness"), 1],
    [C("戒指", "戒指", "Ring"), C("承诺、约定、循环", "承諾、約定、循環", "commitment, agreements, cycles"), 1], [C("书", "書", "Book"), C("秘密、学习、未知", "秘密、學習、未知", "secrets, learning, the unknown"), 0],
    [C("信", "信", "Letter"), C("文件、讯息、表达", "文件、訊息、表達", "documents, messages, expression"), 0], [C("男人", "男人", "Man"), C("男性角色、你或对方", "男性角色、你或對方", "a man, you or the other person"), 0],
    [C("女人", "女人", "Woman"), C("女性角色、你或对方", "女性角色、你或對方", "a woman, you or the other person"), 0], [C("百合", "百合", "Lily"), C("平和、成熟、德行", "平和、成熟、德行", "peace, maturity, virtue"), 1],
    [C("太阳", "太陽", "Sun"), C("成功、能量、明朗", "成功、能量、明朗", "success, energy, clarity"), 1], [C("月亮", "月亮", "Moon"), C("情绪、名声、认可", "情緒、名聲、認可", "emotions, reputation, recognition"), 1],
    [C("钥匙", "鑰匙", "Key"), C("解答、打开、确定", "解答、打開、確定", "answers, openings, certainty"), 1], [C("鱼", "魚", "Fish"), C("财务、流动、丰盛", "財務、流動、豐盛", "finances, flow, abundance"), 1],
    [C("锚", "錨", "Anchor"), C("稳定、坚持、安定", "穩定、堅持、安定", "stability, persistence, settling"), 1], [C("十字架", "十字架", "Cross"), C("负担、信念、责任", "負擔、信念、責任", "burdens, belief, duty"), -1]
  ];
  var SIBILLA = [
    [C("晨光", "晨光", "Morning Light"), C("新的一天、清醒", "新的一天、清醒", "a new day, clarity")], [C("家门", "家門", "The Front Door"), C("归属、跨出门槛", "歸屬、跨出門檻", "belonging, a threshold")],
    [C("旧友", "舊友", "An Old Friend"), C("支持、回忆", "支持、回憶", "support, memories")], [C("信笺", "信箋", "A Letter"), C("消息、表达", "消息、表達", "news, expression")],
    [C("厨房", "廚房", "The Kitchen"), C("照顾、日常", "照顧、日常", "care, routine")], [C("小径", "小徑", "A Narrow Path"), C("专注、慢行", "專注、慢行", "focus, slow going")],
    [C("雨伞", "雨傘", "The Umbrella"), C("保护、准备", "保護、準備", "protection, preparation")], [C("时钟", "時鐘", "The Clock"), C("时机、期限", "時機、期限", "timing, deadlines")],
    [C("花开", "花開", "In Bloom"), C("成长、喜悦", "成長、喜悅", "growth, joy")], [C("桥", "橋", "The Bridge"), C("和解、过渡", "和解、過渡", "reconciliation, transition")],
    [C("窗边", "窗邊", "By the Window"), C("等待、观察", "等待、觀察", "waiting, observing")], [C("集市", "集市", "The Market"), C("交换、选择", "交換、選擇", "exchange, choices")],
    [C("远行", "遠行", "A Journey"), C("变化、视野", "變化、視野", "change, perspective")], [C("灯", "燈", "The Lamp"), C("指引、希望", "指引、希望", "guidance, hope")],
    [C("钥匙串", "鑰匙串", "The Keys"), C("机会、权限", "機會、權限", "opportunity, access")], [C("餐桌", "餐桌", "The Table"), C("团聚、分享", "團聚、分享", "gathering, sharing")],
    [C("孩童", "孩童", "The Child"), C("好奇、纯真", "好奇、純真", "curiosity, innocence")], [C("长者", "長者", "The Elder"), C("经验、建议", "經驗、建議", "experience, advice")],
    [C("镜子", "鏡子", "The Mirror"), C("自省、真实", "自省、真實", "self-reflection, honesty")], [C("雾", "霧", "Fog"), C("不确定、耐心", "不確定、耐心", "uncertainty, patience")],
    [C("礼物", "禮物", "The Gift"), C("善意、惊喜", "善意、驚喜", "kindness, surprise")], [C("争吵", "爭吵", "A Quarrel"), C("冲突、说出口", "衝突、說出口", "conflict, speaking up")],
    [C("和好", "和好", "Making Up"), C("原谅、修复", "原諒、修復", "forgiveness, repair")], [C("工作台", "工作臺", "The Workbench"), C("努力、技艺", "努力、技藝", "effort, craft")],
    [C("钱包", "錢包", "The Purse"), C("财务、价值", "財務、價值", "money, worth")], [C("医者", "醫者", "The Healer"), C("照顾身体、恢复", "照顧身體、恢復", "health, recovery")],
    [C("学堂", "學堂", "The Schoolroom"), C("学习、成长", "學習、成長", "learning, growth")], [C("邻居", "鄰居", "The Neighbour"), C("社群、互助", "社群、互助", "community, mutual help")],
    [C("秘密", "秘密", "A Secret"), C("隐藏、信任", "隱藏、信任", "the hidden, trust")], [C("庆典", "慶典", "The Celebration"), C("成功、欢聚", "成功、歡聚", "success, festivity")],
    [C("告别", "告別", "A Farewell"), C("结束、放下", "結束、放下", "endings, letting go")], [C("重逢", "重逢", "A Reunion"), C("归来、连结", "歸來、連結", "return, connection")],
    [C("港口", "港口", "The Harbour"), C("安定、休息", "安定、休息", "safety, rest")], [C("风", "風", "The Wind"), C("消息、转变", "消息、轉變", "news, change")],
    [C("井", "井", "The Well"), C("资源、内在", "資源、內在", "resources, depth")], [C("园丁", "園丁", "The Gardener"), C("耐心、培育", "耐心、培育", "patience, nurture")],
    [C("钥匙孔", "鑰匙孔", "The Keyhole"), C("好奇、发现", "好奇、發現", "curiosity, discovery")], [C("请柬", "請柬", "The Invitation"), C("机会、社交", "機會、社交", "opportunity, social life")],
    [C("承诺", "承諾", "The Promise"), C("约定、责任", "約定、責任", "commitment, responsibility")], [C("迷路", "迷路", "Losing the Way"), C("困惑、重新定位", "困惑、重新定位", "confusion, reorientation")],
    [C("灯塔", "燈塔", "The Lighthouse"), C("方向、坚定", "方向、堅定", "direction, steadiness")], [C("书信往来", "書信往來", "Correspondence"), C("沟通、理解", "溝通、理解", "communication, understanding")],
    [C("夜晚", "夜晚", "Night"), C("休息、内省", "休息、內省", "rest, introspection")], [C("梦", "夢", "The Dream"), C("愿望、想象", "願望、想像", "wishes, imagination")],
    [C("守门人", "守門人", "The Gatekeeper"), C("界限、规则", "界限、規則", "boundaries, rules")], [C("伙伴", "夥伴", "The Partner"), C("合作、亲密", "合作、親密", "partnership, closeness")],
    [C("独处", "獨處", "Solitude"), C("自我、安静", "自我、安靜", "self, quiet")], [C("新衣", "新衣", "New Clothes"), C("新形象、自信", "新形象、自信", "a new look, confidence")],
    [C("行李", "行李", "The Luggage"), C("负担、准备", "負擔、準備", "baggage, readiness")], [C("收获", "收穫", "The Harvest"), C("成果、感恩", "成果、感恩", "results, gratitude")],
    [C("阶梯", "階梯", "The Stairs"), C("进步、一步一步", "進步、一步一步", "progress, step by step")], [C("归家", "歸家", "Homecoming"), C("完整、安心", "完整、安心", "wholeness, ease")]
  ];
  // Spread id → [name, description, positions ("|"-separated, simplified then English)].
  var ORACLE_SPREADS = {
    lenormand: {
      single: [C("一张线索", "一張線索", "One card"), C("用一张牌看此刻最需要留意的线索。", "用一張牌看此刻最需要留意的線索。", "One card for the thread that matters most now."), C("线索", "線索", "Thread")],
      two: [C("双牌对照", "雙牌對照", "Two perspectives"), C("两张牌并排，一张是此刻，一张是另一面。", "兩張牌並排，一張是此刻，一張是另一面。", "Two cards side by side: the moment and its other side."), C("此刻|另一面", "此刻|另一面", "This moment|The other side")],
      three: [C("三牌线索", "三牌線索", "Three-card thread"), C("起点、核心与走向，连成一句话来读。", "起點、核心與走向，連成一句話來讀。", "Start, core and direction, read as one sentence."), C("起点|核心|走向", "起點|核心|走向", "Start|Core|Direction")],
      five: [C("五牌路径", "五牌路徑", "Five-card path"), C("从背景到走向，看一件事的来龙去脉。", "從背景到走向，看一件事的來龍去脈。", "From background to direction: the course of one matter."), C("背景|近因|核心|近期|走向", "背景|近因|核心|近期|走向", "Background|Recent cause|Core|Near future|Direction")],
      box: [C("九宫格", "九宮格", "Nine-card box"), C("三行三列：思绪、核心与根基，各分过去、现在与将来。", "三行三列：思緒、核心與根基，各分過去、現在與將來。", "Three rows of three: thoughts, core and foundations, each past, present and future."), C("思绪·过去|思绪·现在|思绪·将来|核心·过去|核心·现在|核心·将来|根基·过去|根基·现在|根基·将来", "思緒·過去|思緒·現在|思緒·將來|核心·過去|核心·現在|核心·將來|根基·過去|根基·現在|根基·將來", "Thoughts · past|Thoughts · present|Thoughts · future|Core · past|Core · present|Core · future|Foundation · past|Foundation · present|Foundation · future")],
      relation: [C("关系之桥", "關係之橋", "A relationship bridge"), C("两端是你与对方，中间是连接你们的桥。", "兩端是你與對方，中間是連接你們的橋。", "You and the other person at either end, the bridge between you in the middle."), C("我|对方|桥梁|我的需要|对方的需要", "我|對方|橋梁|我的需要|對方的需要", "You|The other person|The bridge|What you need|What they need")],
      daily: [C("每日一牌", "每日一牌", "Daily card"), C("同一账号同一天保留同一张提醒。", "同一賬號同一天保留同一張提醒。", "One reminder per account per day."), C("今日提醒", "今日提醒", "Today's reminder")],
      choice: [C("两条路", "兩條路", "Two possible paths"), C("中间是现况，左右各三张是两条路的样子。", "中間是現況，左右各三張是兩條路的樣子。", "The present in the middle, three cards for each path."), C("现况|路一·开始|路一·经过|路一·结果|路二·开始|路二·经过|路二·结果", "現況|路一·開始|路一·經過|路一·結果|路二·開始|路二·經過|路二·結果", "Now|Path one · start|Path one · middle|Path one · outcome|Path two · start|Path two · middle|Path two · outcome")],
      "yes-no": [C("是与否的线索", "是與否的線索", "Exploring yes or no"), C("三张牌的倾向合起来看：偏向是、偏向否或仍在变化。", "三張牌的傾向合起來看：偏向是、偏向否或仍在變化。", "Three cards read together: leaning yes, leaning no or still moving."), C("第一张|第二张|第三张", "第一張|第二張|第三張", "First|Second|Third")],
      cross: [C("十字探索", "十字探索", "Five-card cross"), C("中心是核心，上下是意识与根基，左右是过去与将来。", "中心是核心，上下是意識與根基，左右是過去與將來。", "The core in the centre, awareness above and roots below, past to the left and future to the right."), C("核心|意识|根基|过去|将来", "核心|意識|根基|過去|將來", "Core|Awareness|Roots|Past|Future")],
      pyramid: [C("六牌金字塔", "六牌金字塔", "Six-card pyramid"), C("顶端一张是核心，中间是助力与阻力，底层是过去、现在与将来。", "頂端一張是核心，中間是助力與阻力，底層是過去、現在與將來。", "The top card is the core, the middle help and hindrance, the base past, present and future."), C("核心|助力|阻力|过去|现在|将来", "核心|助力|阻力|過去|現在|將來", "Core|Help|Hindrance|Past|Present|Future")],
      zodiac: [C("十二生活主题", "十二生活主題", "Twelve life themes"), C("十二张牌对应生活的十二个主题。", "十二張牌對應生活的十二個主題。", "Twelve cards for twelve areas of life."), C("自我|资源|沟通|家|创造|日常|关系|共享|远方|事业|朋友|内在", "自我|資源|溝通|家|創造|日常|關係|共享|遠方|事業|朋友|內在", "Self|Resources|Communication|Home|Creativity|Daily life|Relationships|Sharing|Horizons|Career|Friends|Inner life")],
      grand: [C("三十六牌大桌", "三十六牌大桌", "Grand tableau"), C("三十六张铺满四行，每个位置对应一个宫位。", "三十六張鋪滿四行，每個位置對應一個宮位。", "All 36 cards in four rows, each place a house."), null]
    },
    sibilla: {
      single: [C("一张生活片段", "一張生活片段", "One scene"), C("抽一张此刻的生活片段。", "抽一張此刻的生活片段。", "One scene from life right now."), C("此刻的片段", "此刻的片段", "This moment's scene")],
      three: [C("三张叙事", "三張敘事", "Three-scene story"), C("三张牌像一个小故事：起点、经过与下一幕。", "三張牌像一個小故事：起點、經過與下一幕。", "Three cards as a short story: opening, middle and the next scene."), C("起点|经过|下一幕", "起點|經過|下一幕", "Opening|Middle|Next scene")],
      five: [C("五张展开", "五張展開", "Five-scene reading"), C("从背景、你自己、身边的人，到阻碍与方向。", "從背景、你自己、身邊的人，到阻礙與方向。", "Background, you, the people around you, obstacles and direction."), C("背景|我|身边的人|阻碍|方向", "背景|我|身邊的人|阻礙|方向", "Background|You|People around you|Obstacle|Direction")],
      seven: [C("七张关系叙事", "七張關係敘事", "Seven-scene relationship"), C("从两个人各自的位置与感受，看关系的现在与可以靠近的地方。", "從兩個人各自的位置與感受，看關係的現在與可以靠近的地方。", "Each person's place and feelings, the relationship now, and where you could meet."), C("我|对方|我的感受|对方的感受|关系的现在|需要面对的|可以靠近的", "我|對方|我的感受|對方的感受|關係的現在|需要面對的|可以靠近的", "You|The other person|Your feelings|Their feelings|The relationship now|What needs facing|Where you could meet")],
      box: [C("九张全景", "九張全景", "Nine-scene panorama"), C("想法、行动与感受，各看过去、现在与将来。", "想法、行動與感受，各看過去、現在與將來。", "Thoughts, actions and feelings, each past, present and future."), C("想法·过去|想法·现在|想法·将来|行动·过去|行动·现在|行动·将来|感受·过去|感受·现在|感受·将来", "想法·過去|想法·現在|想法·將來|行動·過去|行動·現在|行動·將來|感受·過去|感受·現在|感受·將來", "Thoughts · past|Thoughts · present|Thoughts · future|Actions · past|Actions · present|Actions · future|Feelings · past|Feelings · present|Feelings · future")],
      fifteen: [C("十五张生活地图", "十五張生活地圖", "Fifteen-scene life map"), C("十五个生活角落，一次看个全貌。", "十五個生活角落，一次看個全貌。", "Fifteen corners of life in one view."), C("自我|家|工作|金钱|健康|爱|朋友|学习|旅行|内心|阻碍|助力|近期|远期|总结", "自我|家|工作|金錢|健康|愛|朋友|學習|旅行|內心|阻礙|助力|近期|遠期|總結", "Self|Home|Work|Money|Health|Love|Friends|Learning|Travel|Inner life|Obstacle|Help|Near term|Long term|Summary")],
      celtic: [C("十张交叉叙事", "十張交叉敘事", "Ten-scene cross"), C("以十字与一列为形，看现况、交叉的力量与走向。", "以十字與一列為形，看現況、交叉的力量與走向。", "A cross and a column: the present, what crosses it and where it leads."), C("现况|交叉的力量|根基|过去|目标|近期|自我|环境|希望与担心|走向", "現況|交叉的力量|根基|過去|目標|近期|自我|環境|希望與擔心|走向", "Present|Crossing force|Foundation|Past|Goal|Near future|Self|Surroundings|Hopes and fears|Direction")]
    }
  };
  var ORACLE_COUNTS = { single: 1, two: 2, three: 3, five: 5, box: 9, relation: 5, daily: 1, choice: 7, "yes-no": 3, cross: 5, pyramid: 6, zodiac: 12, grand: 36, seven: 7, fifteen: 15, celtic: 10 };

  function spreadPositions(deck, id) {
    var spread = ORACLE_SPREADS[deck][id], count = ORACLE_COUNTS[id], out = [];
    if (!spread[2]) {
      for (var h = 0; h < count; h++) out.push(F(L("第 {0} 宫 · {1}", "第 {0} 宮 · {1}", "House {0} · {1}"), h + 1, P(LENORMAND[h][0])));
      return out;
    }
    var names = P(spread[2]).split("|");
    for (var i = 0; i < count; i++) out.push(names[i % names.length]);
    return out;
  }
  function oracleOptions(deck) {
    var list = [], spreads = ORACLE_SPREADS[deck];
    for (var id in spreads) if (own(spreads, id)) {
      var positions = spreadPositions(deck, id), labelled = [];
      for (var i = 0; i < positions.length; i++) labelled.push({ label: positions[i] });
      list.push({ id: id, name: P(spreads[id][0]), count: ORACLE_COUNTS[id], description: P(spreads[id][1]), positions: labelled });
    }
    return { deck: deck, spreads: list };
  }
  function oracleCard(deck, index) {
    var data = deck === "lenormand" ? LENORMAND[index] : SIBILLA[index];
    return { code: deck + "-" + pad2(index + 1), number: index + 1, title: P(data[0]), keywords: P(data[1]).split(LANG === 2 ? ", " : "、") };
  }
  function oracleDraw(deck, input, entropy) {
    var size = deck === "lenormand" ? 36 : 52;
    if (text(input, "action") === "options") return oracleOptions(deck);
    var spread = text(input, "spread") || (deck === "lenormand" ? "three" : "three");
    if (!own(ORACLE_SPREADS[deck], spread)) fail(L("请选择牌阵。", "請選擇牌陣。", "Choose a spread."));
    var count = ORACLE_COUNTS[spread], seed = seedOf(input, entropy), order = shuffled(size, random(Number(seed)));
    var picks = Array.isArray(input.positions) ? input.positions : Array.isArray(input.selection) ? input.selection : null, chosen = [];
    if (picks) {
      if (picks.length !== count) fail(L("选出的牌数和牌阵不一致。", "選出的牌數和牌陣不一致。", "The number of chosen cards doesn't match the spread."));
      for (var p = 0; p < picks.length; p++) {
        var at = Number(picks[p]);
        if (!(at >= 0 && at < size && Math.floor(at) === at) || chosen.indexOf(order[at]) >= 0) fail(L("选牌的位置不正确。", "選牌的位置不正確。", "A chosen position is not valid."));
        chosen.push(order[at]);
      }
    } else chosen = order.slice(0, count);
    var positions = spreadPositions(deck, spread), cards = [], names = [], sections = [];
    for (var i = 0; i < count; i++) {
      var c = oracleCard(deck, chosen[i]);
      c.position = positions[i];
      cards.push(c);
      names.push(c.title);
    }
    if (spread === "grand") {
      for (var row = 0; row < 4; row++) {
        var items = [];
        for (var col = 0; col < 9; col++) { var g = cards[row * 9 + col]; items.push(F("{0} · {1}{2}{3}", g.position, g.title, colon(), join(g.keywords))); }
        sections.push(section(F(L("第 {0} 行", "第 {0} 行", "Row {0}"), row + 1), null, items));
      }
      var home = [];
      for (var k = 0; k < 36; k++) if (chosen[k] === k) home.push(cards[k].title);
      sections.unshift(section(L("回到本宫的牌", "回到本宮的牌", "Cards in their own house"), home.length ? F(L("{0}落在自己的宫位上，这些主题此刻格外清楚。", "{0}落在自己的宮位上，這些主題此刻格外清楚。", "{0} fell in their own houses; these themes are especially clear right now."), join(home)) : L("没有牌落在自己的宫位上：每个主题都借着别的牌来说话。", "沒有牌落在自己的宮位上：每個主題都藉著別的牌來說話。", "No card fell in its own house: each theme speaks through another card.")));
    } else {
      for (var j = 0; j < cards.length; j++) sections.push(section(F("{0} · {1} · {2}", j + 1, cards[j].position, cards[j].title), join(cards[j].keywords)));
      if (deck === "lenormand" && cards.length > 1 && cards.length <= 9) {
        var pairs = [];
        for (var q = 0; q + 1 < cards.length; q++) pairs.push(F(L("{0} + {1}：{2}，遇上{3}", "{0} + {1}：{2}，遇上{3}", "{0} + {1}: {2}, meeting {3}"), cards[q].title, cards[q + 1].title, cards[q].keywords[0], cards[q + 1].keywords[0]));
        sections.push(section(L("相邻的组合", "相鄰的組合", "Neighbouring pairs"), L("雷诺曼习惯把相邻的两张连起来读，前一张是主题，后一张是它的样子。", "雷諾曼習慣把相鄰的兩張連起來讀，前一張是主題，後一張是它的樣子。", "Lenormand reads neighbours together: the first card is the subject, the second describes it."), pairs));
      }
      if (spread === "yes-no") {
        var lean = 0;
        for (var y = 0; y < 3; y++) lean += LENORMAND[chosen[y]][2];
        sections.unshift(section(L("倾向", "傾向", "Leaning"), lean > 0 ? L("三张牌合起来偏向「是」，但仍然值得你自己确认。", "三張牌合起來偏向「是」，但仍然值得你自己確認。", "Together the three cards lean towards yes; still check it for yourself.")
          : lean < 0 ? L("三张牌合起来偏向「否」，或者提醒这件事需要更多准备。", "三張牌合起來偏向「否」，或者提醒這件事需要更多準備。", "Together the three cards lean towards no, or ask for more preparation.")
            : L("三张牌的倾向相互抵消：事情仍在变化，不急着下结论。", "三張牌的傾向相互抵消：事情仍在變化，不急著下結論。", "The cards balance out: things are still moving, so there's no need to conclude yet.")));
      }
    }
    var deckName = deck === "lenormand" ? L("雷诺曼", "雷諾曼", "Lenormand") : L("西比拉", "西比拉", "Sibilla");
    var selection = picks ? chosen.map(function (value) { return order.indexOf(value); }) : null;
    var values = { seed: seed, spread: spread, question: text(input, "question", 500), locale: text(input, "locale"), cards: cards.map(function (v) { return v.code; }).join(",") };
    if (selection) values.selection = selection;
    return {
      title: F("{0} · {1}", deckName, P(ORACLE_SPREADS[deck][spread][0])),
      summary: count > 9 ? F(L("{0} 张牌，从{1}开始", "{0} 張牌，從{1}開始", "{0} cards, starting with {1}"), count, names[0]) : join(names, " · "),
      cards: cards, sections: sections,
      note: deck === "lenormand"
        ? L("从洗好的 36 张雷诺曼牌中抽取；亲手选牌时按你点选的位置取牌。牌义是生活线索，不预测结果。", "從洗好的 36 張雷諾曼牌中抽取；親手選牌時按你點選的位置取牌。牌義是生活線索，不預測結果。", "Drawn from 36 shuffled Lenormand cards; when you choose by hand, your chosen positions pick the cards. The meanings are everyday threads, not predictions.")
        : L("从洗好的 52 张梧问原创灵感牌中抽取；亲手选牌时按你点选的位置取牌。每张牌是一个生活片段，帮你换个视角。", "從洗好的 52 張梧問原創靈感牌中抽取；親手選牌時按你點選的位置取牌。每張牌是一個生活片段，幫你換個視角。", "Drawn from 52 shuffled original Wuven scene cards; when you choose by hand, your chosen positions pick the cards. Each card is a scene from life to help you see from another angle."),
      values: values
    };
  }
  TOOLS.lenormand = function (input, entropy) { return oracleDraw("lenormand", input, entropy); };
  TOOLS.sibilla = function (input, entropy) { return oracleDraw("sibilla", input, entropy); };

  var PETAL_PROMPTS = [
    C("此刻我最想靠近的是什么？", "此刻我最想靠近的是什麼？", "What do I most want to move closer to right now?"),
    C("我需要给自己留出哪一点空间？", "我需要給自己留出哪一點空間？", "What space do I need to keep for myself?"),
    C("如果答案是「是」，我会先做什么？", "如果答案是「是」，我會先做什麼？", "If the answer were yes, what would I do first?"),
    C("如果答案是「再等等」，我能接受吗？", "如果答案是「再等等」，我能接受嗎？", "If the answer were “wait”, could I accept it?"),
    C("我心里其实已经偏向哪一边？", "我心裡其實已經偏向哪一邊？", "Which way am I already leaning, deep down?"),
    C("这件事里，我能掌握的是哪一部分？", "這件事裡，我能掌握的是哪一部分？", "Which part of this is within my control?"),
    C("有谁的感受我也想一起照顾？", "有誰的感受我也想一起照顧？", "Whose feelings do I also want to care for?"),
    C("一周后回头看，我希望自己怎么选？", "一週後回頭看，我希望自己怎麼選？", "Looking back in a week, how would I like to have chosen?"),
    C("什么会让我对这件事多一点安心？", "什麼會讓我對這件事多一點安心？", "What would give me a little more peace about this?")
  ];
  TOOLS["flower-oracle"] = function (input, entropy) {
    var seed = seedOf(input, entropy), next = random(Number(seed));
    var petals = 9 + Math.floor(next() * 7), closer = petals % 2 === 1;
    var order = shuffled(PETAL_PROMPTS.length, next), prompts = [];
    for (var i = 0; i < 3; i++) prompts.push(P(PETAL_PROMPTS[order[i]]));
    return {
      title: L("摘花瓣", "摘花瓣", "Flower petals"),
      summary: closer ? F(L("{0} 片花瓣，最后一瓣落在「可以靠近一点」", "{0} 片花瓣，最後一瓣落在「可以靠近一點」", "{0} petals; the last one says “a little closer”"), petals)
        : F(L("{0} 片花瓣，最后一瓣落在「先留一点空间」", "{0} 片花瓣，最後一瓣落在「先留一點空間」", "{0} petals; the last one says “a little more space”"), petals),
      petals: petals, last: closer ? "closer" : "space",
      sections: [
        section(L("最后一瓣", "最後一瓣", "The last petal"), closer ? L("可以靠近一点：给心里想靠近的那件事或那个人，一点主动。", "可以靠近一點：給心裡想靠近的那件事或那個人，一點主動。", "A little closer: take a small first step towards what or whom you feel drawn to.")
          : L("先留一点空间：不急着回答，先照顾好自己的节奏。", "先留一點空間：不急著回答，先照顧好自己的節奏。", "A little more space: no need to answer yet; look after your own pace first.")),
        section(L("摘花瓣时可以问自己", "摘花瓣時可以問自己", "Questions to hold while you pick"), null, prompts)
      ],
      note: L("花瓣数在 9 到 15 之间随机决定，从「可以靠近一点」开始交替。它只是一个让自己停一停的小仪式。", "花瓣數在 9 到 15 之間隨機決定，從「可以靠近一點」開始交替。它只是一個讓自己停一停的小儀式。", "The flower has 9 to 15 petals, chosen at random, alternating from “a little closer”. It's a small ritual for pausing, nothing more."),
      values: { seed: seed, question: text(input, "question", 500), petals: petals }
    };
  };

  // ---------------------------------------------------------------------------------------------
  // Astro dice: three twelve-sided dice for a planet (with the lunar nodes), a sign and a house.
  // ---------------------------------------------------------------------------------------------
  var PLANETS = [
    ["sun", "☉", C("太阳", "太陽", "Sun"), C("自我与活力", "自我與活力", "self and vitality")], ["moon", "☽", C("月亮", "月亮", "Moon"), C("情绪与安全感", "情緒與安全感", "feelings and security")],
    ["mercury", "☿", C("水星", "水星", "Mercury"), C("沟通与思考", "溝通與思考", "communication and thinking")], ["venus", "♀", C("金星", "金星", "Venus"), C("爱、价值与美", "愛、價值與美", "love, values and beauty")],
    ["mars", "♂", C("火星", "火星", "Mars"), C("行动与欲望", "行動與慾望", "action and drive")], ["jupiter", "♃", C("木星", "木星", "Jupiter"), C("扩展与机会", "擴展與機會", "growth and opportunity")],
    ["saturn", "♄", C("土星", "土星", "Saturn"), C("责任与结构", "責任與結構", "responsibility and structure")], ["uranus", "♅", C("天王星", "天王星", "Uranus"), C("突破与意外", "突破與意外", "breakthroughs and surprises")],
    ["neptune", "♆", C("海王星", "海王星", "Neptune"), C("梦想与直觉", "夢想與直覺", "dreams and intuition")], ["pluto", "♇", C("冥王星", "冥王星", "Pluto"), C("转化与深层力量", "轉化與深層力量", "transformation and deep power")],
    ["north-node", "☊", C("北交点", "北交點", "North Node"), C("成长的方向", "成長的方向", "the direction of growth")], ["south-node", "☋", C("南交点", "南交點", "South Node"), C("旧习惯与舒适区", "舊習慣與舒適區", "old habits and comfort zones")]
  ];
  var SIGNS = [
    ["aries", "♈", C("白羊座", "白羊座", "Aries"), C("勇敢直接地", "勇敢直接地", "boldly and directly")], ["taurus", "♉", C("金牛座", "金牛座", "Taurus"), C("稳定踏实地", "穩定踏實地", "steadily and patiently")],
    ["gemini", "♊", C("双子座", "雙子座", "Gemini"), C("灵活好奇地", "靈活好奇地", "curiously and flexibly")], ["cancer", "♋", C("巨蟹座", "巨蟹座", "Cancer"), C("温柔体贴地", "溫柔體貼地", "tenderly and protectively")],
    ["leo", "♌", C("狮子座", "獅子座", "Leo"), C("自信大方地", "自信大方地", "confidently and warmly")], ["virgo", "♍", C("处女座", "處女座", "Virgo"), C("细致务实地", "細緻務實地", "carefully and practically")],
    ["libra", "♎", C("天秤座", "天秤座", "Libra"), C("平衡和谐地", "平衡和諧地", "with balance and grace")], ["scorpio", "♏", C("天蝎座", "天蠍座", "Scorpio"), C("深入专注地", "深入專注地", "intensely and deeply")],
    ["sagittarius", "♐", C("射手座", "射手座", "Sagittarius"), C("乐观开阔地", "樂觀開闊地", "optimistically and freely")], ["capricorn", "♑", C("摩羯座", "摩羯座", "Capricorn"), C("有计划、有耐心地", "有計劃、有耐心地", "with plans and patience")],
    ["aquarius", "♒", C("水瓶座", "水瓶座", "Aquarius"), C("独特创新地", "獨特創新地", "inventively and independently")], ["pisces", "♓", C("双鱼座", "雙魚座", "Pisces"), C("柔软共情地", "柔軟共情地", "gently and with empathy")]
  ];
  var HOUSES = [
    C("自我与形象", "自我與形象", "self and image"), C("金钱与价值", "金錢與價值", "money and values"), C("沟通与学习", "溝通與學習", "communication and learning"), C("家庭与根基", "家庭與根基", "home and roots"),
    C("创造与恋爱", "創造與戀愛", "creativity and romance"), C("工作与健康", "工作與健康", "daily work and health"), C("伴侣与合作", "伴侶與合作", "partners and cooperation"), C("共享资源与亲密", "共享資源與親密", "shared resources and intimacy"),
    C("远行与信念", "遠行與信念", "travel and beliefs"), C("事业与名声", "事業與名聲", "career and reputation"), C("朋友与愿景", "朋友與願景", "friends and hopes"), C("潜意识与休息", "潛意識與休息", "the unconscious and rest")
  ];
  TOOLS.astrodice = function (input, entropy) {
    var seed = seedOf(input, entropy), next = random(Number(seed));
    var planet = PLANETS[Math.floor(next() * 12)], sign = SIGNS[Math.floor(next() * 12)], house = Math.floor(next() * 12);
    var cards = [
      card({ code: planet[0], title: P(planet[2]), symbol: planet[1], position: L("行星", "行星", "Planet"), keywords: [P(planet[3])] }),
      card({ code: sign[0], title: P(sign[2]), symbol: sign[1], position: L("星座", "星座", "Sign"), keywords: [P(sign[3])] }),
      card({ code: "house-" + (house + 1), title: F(L("第 {0} 宫", "第 {0} 宮", "House {0}"), house + 1), symbol: String(house + 1), position: L("宫位", "宮位", "House"), keywords: [P(HOUSES[house])] })
    ];
    return {
      title: F(L("占星骰子 · {0} · {1} · {2}", "占星骰子 · {0} · {1} · {2}", "Astro Dice · {0} · {1} · {2}"), cards[0].title, cards[1].title, cards[2].title),
      summary: F(L("{0}的能量，{1}在「{2}」里展开", "{0}的能量，{1}在「{2}」裡展開", "{0}'s energy unfolds {1} in {2}"), P(planet[2]), P(sign[3]), P(HOUSES[house])),
      cards: cards,
      sections: [
        section(F(L("行星 · {0}", "行星 · {0}", "Planet · {0}"), P(planet[2])), F(L("代表{0}：这次要看的是哪一种力量。", "代表{0}：這次要看的是哪一種力量。", "Stands for {0}: the kind of force at play."), P(planet[3]))),
        section(F(L("星座 · {0}", "星座 · {0}", "Sign · {0}"), P(sign[2])), F(L("说明方式：{0}。", "說明方式：{0}。", "Describes the style: {0}."), P(sign[3]))),
        section(F(L("宫位 · 第 {0} 宫", "宮位 · 第 {0} 宮", "House · {0}"), house + 1), F(L("落在生活的领域：{0}。", "落在生活的領域：{0}。", "Lands in the area of {0}."), P(HOUSES[house]))),
        section(L("合起来读", "合起來讀", "Read together"), F(L("把三颗骰子连成一句话：{0}（{1}）会{2}，在「{3}」方面展开。问问自己，这句话让你想到生活中的哪件事？", "把三顆骰子連成一句話：{0}（{1}）會{2}，在「{3}」方面展開。問問自己，這句話讓你想到生活中的哪件事？", "Read the dice as one sentence: {0} ({1}) works {2} in {3}. Which part of your life does that sentence bring to mind?"), P(planet[2]), P(planet[3]), P(sign[3]), P(HOUSES[house])))
      ],
      note: L("三颗十二面骰各自独立掷出：行星骰含太阳、月亮、八大行星中的八颗与南北交点。象征只提供参考，不代表确定会发生的事实。", "三顆十二面骰各自獨立擲出：行星骰含太陽、月亮、八大行星中的八顆與南北交點。象徵只提供參考，不代表確定會發生的事實。", "Three independent twelve-sided dice: the planet die holds the Sun, the Moon, eight planets and the two lunar nodes. Symbols offer a perspective, not a guarantee of events."),
      values: { question: text(input, "question", 500), seed: seed }
    };
  };

  // ---------------------------------------------------------------------------------------------
  // Runes: three from the 24 Elder Futhark; the nine symmetric runes have no reversed reading.
  // ---------------------------------------------------------------------------------------------
  var RUNES = [
    ["fehu", "ᚠ", C("财富", "財富", "Fehu"), C("财富、资源、收获", "財富、資源、收穫", "wealth, resources, reward"), C("损耗、匮乏感", "損耗、匱乏感", "loss, a sense of scarcity")],
    ["uruz", "ᚢ", C("原牛", "原牛", "Uruz"), C("力量、生命力、健康", "力量、生命力、健康", "strength, vitality, health"), C("虚弱、错过时机", "虛弱、錯過時機", "weakness, a missed chance")],
    ["thurisaz", "ᚦ", C("荆棘", "荊棘", "Thurisaz"), C("防卫、门槛、突破阻力", "防衛、門檻、突破阻力", "defence, a threshold, breaking resistance"), C("冲动、轻率", "衝動、輕率", "rashness, acting too fast")],
    ["ansuz", "ᚨ", C("讯息", "訊息", "Ansuz"), C("讯息、智慧、表达", "訊息、智慧、表達", "messages, wisdom, speech"), C("误解、沟通不畅", "誤解、溝通不暢", "misunderstanding, blocked communication")],
    ["raidho", "ᚱ", C("旅程", "旅程", "Raidho"), C("旅程、节奏、正确的方向", "旅程、節奏、正確的方向", "journey, rhythm, the right direction"), C("延误、方向不明", "延誤、方向不明", "delays, an unclear path")],
    ["kenaz", "ᚲ", C("火炬", "火炬", "Kenaz"), C("洞见、创造、点亮", "洞見、創造、點亮", "insight, creativity, illumination"), C("失去热情、看不清", "失去熱情、看不清", "a lost spark, poor visibility")],
    ["gebo", "ᚷ", C("礼物", "禮物", "Gebo"), C("礼物、交换、伙伴关系", "禮物、交換、夥伴關係", "gifts, exchange, partnership"), null],
    ["wunjo", "ᚹ", C("喜悦", "喜悅", "Wunjo"), C("喜悦、和谐、归属", "喜悅、和諧、歸屬", "joy, harmony, belonging"), C("失落、疏离", "失落、疏離", "sorrow, distance")],
    ["hagalaz", "ᚺ", C("冰雹", "冰雹", "Hagalaz"), C("无法掌控的变动、清理", "無法掌控的變動、清理", "disruption beyond control, clearing"), null],
    ["nauthiz", "ᚾ", C("需要", "需要", "Nauthiz"), C("需要、限制、耐心", "需要、限制、耐心", "need, constraint, patience"), null],
    ["isa", "ᛁ", C("冰", "冰", "Isa"), C("静止、暂停、专注", "靜止、暫停、專注", "stillness, a pause, focus"), null],
    ["jera", "ᛃ", C("收成", "收成", "Jera"), C("收成、循环、耕耘的回报", "收成、循環、耕耘的回報", "harvest, cycles, the reward of effort"), null],
    ["eihwaz", "ᛇ", C("紫杉", "紫杉", "Eihwaz"), C("坚韧、转化、持久", "堅韌、轉化、持久", "endurance, transformation, resilience"), null],
    ["perthro", "ᛈ", C("奥秘", "奧秘", "Perthro"), C("奥秘、机缘、未知", "奧秘、機緣、未知", "mystery, chance, the unknown"), C("秘密外露、停滞", "秘密外露、停滯", "secrets exposed, stagnation")],
    ["algiz", "ᛉ", C("守护", "守護", "Algiz"), C("守护、直觉、安全", "守護、直覺、安全", "protection, instinct, safety"), C("疏于防备", "疏於防備", "lowered defences")],
    ["sowilo", "ᛊ", C("太阳", "太陽", "Sowilo"), C("成功、活力、清晰", "成功、活力、清晰", "success, vitality, clarity"), null],
    ["tiwaz", "ᛏ", C("正义之矛", "正義之矛", "Tiwaz"), C("勇气、公正、承诺", "勇氣、公正、承諾", "courage, justice, commitment"), C("失去动力、失衡", "失去動力、失衡", "lost drive, imbalance")],
    ["berkano", "ᛒ", C("桦树", "樺樹", "Berkano"), C("成长、滋养、新开始", "成長、滋養、新開始", "growth, nurture, new beginnings"), C("成长受阻", "成長受阻", "stalled growth")],
    ["ehwaz", "ᛖ", C("骏马", "駿馬", "Ehwaz"), C("前进、信任、合作", "前進、信任、合作", "progress, trust, teamwork"), C("不安、缺乏配合", "不安、缺乏配合", "restlessness, poor teamwork")],
    ["mannaz", "ᛗ", C("人", "人", "Mannaz"), C("自我、人际、社群", "自我、人際、社群", "the self, people, community"), C("孤立、自我怀疑", "孤立、自我懷疑", "isolation, self-doubt")],
    ["laguz", "ᛚ", C("流水", "流水", "Laguz"), C("流动、直觉、情感", "流動、直覺、情感", "flow, intuition, emotion"), C("迷惘、情绪泛滥", "迷惘、情緒氾濫", "confusion, overwhelm")],
    ["ingwaz", "ᛜ", C("种子", "種子", "Ingwaz"), C("孕育、完成、内在成长", "孕育、完成、內在成長", "gestation, completion, inner growth"), null],
    ["dagaz", "ᛞ", C("黎明", "黎明", "Dagaz"), C("突破、觉醒、新的一天", "突破、覺醒、新的一天", "breakthrough, awakening, a new day"), null],
    ["othala", "ᛟ", C("传承", "傳承", "Othala"), C("传承、家、归属", "傳承、家、歸屬", "heritage, home, belonging"), C("固守过去、失去归属", "固守過去、失去歸屬", "clinging to the past, feeling rootless")]
  ];
  TOOLS.runes = function (input, entropy) {
    var seed = seedOf(input, entropy), next = random(Number(seed)), order = shuffled(24, next);
    var slots = [["present", C("现况", "現況", "Present")], ["development", C("发展", "發展", "Development")], ["action", C("行动", "行動", "Action")]];
    var cards = [], sections = [], names = [];
    for (var i = 0; i < 3; i++) {
      var rune = RUNES[order[i]], flip = next() < 0.5, reversed = rune[4] != null && flip;
      var way = rune[4] == null ? "neutral" : reversed ? "reversed" : "upright";
      var c = card({
        code: rune[0], title: P(rune[2]), name: P(rune[2]), symbol: rune[1], position: P(slots[i][1]), positionId: slots[i][0],
        reversed: reversed, orientation: way, keywords: P(reversed ? rune[4] : rune[3]).split(LANG === 2 ? ", " : "、")
      });
      cards.push(c);
      names.push(c.title + (reversed ? L("（逆位）", "（逆位）", " (reversed)") : ""));
      var label = way === "neutral" ? L("不分正逆", "不分正逆", "no reversed reading") : reversed ? L("逆位", "逆位", "reversed") : L("正位", "正位", "upright");
      sections.push(section(F(L("{0} · {1} {2}（{3}）", "{0} · {1} {2}（{3}）", "{0} · {1} {2} ({3})"), c.position, rune[1], c.title, label), P(reversed ? rune[4] : rune[3]),
        [F(L("原义：{0}", "原義：{0}", "Core meaning: {0}"), P(rune[3]))]));
    }
    return {
      title: L("卢恩符文 · 三符文", "盧恩符文 · 三符文", "Runes · Three runes"),
      summary: join(names, " · "),
      cards: cards, sections: sections,
      note: L("从 24 枚古弗萨克符文中不放回地抽取三枚，分别对应现况、发展与行动；对称的九枚符文不分正逆。", "從 24 枚古弗薩克符文中不放回地抽取三枚，分別對應現況、發展與行動；對稱的九枚符文不分正逆。", "Three of the 24 Elder Futhark runes, drawn without replacement for present, development and action; the nine symmetric runes have no reversed reading."),
      values: { question: text(input, "question", 500), seed: seed, count: "3", runesVersion: "elder-futhark-24-v1" }
    };
  };

  // ---------------------------------------------------------------------------------------------
  // Numerology (Pythagorean).
  // ---------------------------------------------------------------------------------------------
  var NUMBERS = {
    1: [C("开创者", "開創者", "The initiator"), C("独立、主动、开拓新路", "獨立、主動、開拓新路", "independence, initiative, opening new paths")],
    2: [C("协调者", "協調者", "The peacemaker"), C("合作、敏感、体贴", "合作、敏感、體貼", "cooperation, sensitivity, tact")],
    3: [C("表达者", "表達者", "The communicator"), C("创意、表达、乐观", "創意、表達、樂觀", "creativity, expression, optimism")],
    4: [C("建造者", "建造者", "The builder"), C("踏实、秩序、耐心", "踏實、秩序、耐心", "steadiness, order, patience")],
    5: [C("探索者", "探索者", "The explorer"), C("自由、变化、冒险", "自由、變化、冒險", "freedom, change, adventure")],
    6: [C("照顾者", "照顧者", "The nurturer"), C("责任、关爱、家庭", "責任、關愛、家庭", "responsibility, care, home")],
    7: [C("思考者", "思考者", "The seeker"), C("内省、分析、追求真理", "內省、分析、追求真理", "reflection, analysis, the search for truth")],
    8: [C("实践者", "實踐者", "The achiever"), C("目标、影响力、资源", "目標、影響力、資源", "ambition, influence, resources")],
    9: [C("理想者", "理想者", "The humanitarian"), C("包容、理想、奉献", "包容、理想、奉獻", "compassion, ideals, giving")],
    11: [C("启发者", "啟發者", "The intuitive"), C("直觉、灵感、启发他人", "直覺、靈感、啟發他人", "intuition, inspiration, lighting the way for others")],
    22: [C("筑梦者", "築夢者", "The master builder"), C("把大的愿景一步步落地", "把大的願景一步步落地", "grounding a large vision step by step")],
    33: [C("疗愈者", "療愈者", "The master teacher"), C("无私的关怀与引导", "無私的關懷與引導", "selfless care and guidance")]
  };
  var PERSONAL_YEARS = [null,
    C("开始之年：适合播种、开始新计划。", "開始之年：適合播種、開始新計劃。", "A year of beginnings: plant seeds and start new plans."),
    C("合作之年：放慢脚步，经营关系与细节。", "合作之年：放慢腳步，經營關係與細節。", "A year of cooperation: slow down and tend relationships and details."),
    C("表达之年：适合创作、社交与分享。", "表達之年：適合創作、社交與分享。", "A year of expression: create, socialise and share."),
    C("打基础之年：踏实努力、规划与整顿。", "打基礎之年：踏實努力、規劃與整頓。", "A year of foundations: work steadily, plan and organise."),
    C("变化之年：迎接转变，尝试新的可能。", "變化之年：迎接轉變，嘗試新的可能。", "A year of change: welcome shifts and try new things."),
    C("责任之年：家庭、照顾与承诺是重点。", "責任之年：家庭、照顧與承諾是重點。", "A year of responsibility: home, care and commitments come first."),
    C("内省之年：学习、休息与思考。", "內省之年：學習、休息與思考。", "A year of reflection: study, rest and think."),
    C("收获之年：事业与财务上的成果。", "收穫之年：事業與財務上的成果。", "A year of harvest: results in work and money."),
    C("完成之年：整理、告别，准备下一个循环。", "完成之年：整理、告別，準備下一個循環。", "A year of completion: sort, let go and prepare the next cycle.")
  ];
  function numberText(n) { return P(NUMBERS[n][0]) + colon() + P(NUMBERS[n][1]); }
  function lifePath(date) { return reduce(reduce(date.y, true) + reduce(date.m, true) + reduce(date.d, true), true); }
  function birthDateInput(input) {
    var date = parseDate(text(input, "birthDate"), L("请选择出生日期。", "請選擇出生日期。", "Choose your date of birth."));
    if (date.y < 1900) fail(L("出生日期需在 1900 年之后。", "出生日期需在 1900 年之後。", "Choose a date of birth from 1900 on."));
    return date;
  }
  TOOLS.numerology = function (input) {
    var date = birthDateInput(input);
    var yearText = text(input, "year") || String(today().y);
    if (!/^\d{4}$/.test(yearText) || Number(yearText) < 1900 || Number(yearText) > 2100) fail(L("探索年份需在 1900 至 2100 之间。", "探索年份需在 1900 至 2100 之間。", "Choose a year between 1900 and 2100."));
    var year = Number(yearText);
    var life = lifePath(date), birthday = reduce(date.d, true), attitude = reduce(date.m + date.d, false);
    var personal = reduce(reduce(date.m, false) + reduce(date.d, false) + reduce(year, false), false);
    return {
      title: F(L("生命灵数 · {0}", "生命靈數 · {0}", "Numerology · {0}"), life),
      summary: F(L("生命数 {0} · 生日数 {1} · {2} 年个人年 {3}", "生命數 {0} · 生日數 {1} · {2} 年個人年 {3}", "Life path {0} · birthday {1} · personal year {3} in {2}"), life, birthday, year, personal),
      cards: [
        card({ code: "life-" + life, symbol: String(life), title: P(NUMBERS[life][0]), position: L("生命数", "生命數", "Life path") }),
        card({ code: "birthday-" + birthday, symbol: String(birthday), title: P(NUMBERS[birthday][0]), position: L("生日数", "生日數", "Birthday") }),
        card({ code: "year-" + personal, symbol: String(personal), title: F(L("{0} 年", "{0} 年", "{0}"), year), position: L("个人年", "個人年", "Personal year") })
      ],
      sections: [
        section(F(L("生命数 {0}", "生命數 {0}", "Life path {0}"), life), numberText(life), [F(L("{0}：{1} → {2}；{3} → {4}；{5} → {6}，相加后化简为 {7}。", "{0}：{1} → {2}；{3} → {4}；{5} → {6}，相加後化簡為 {7}。", "{0}: {1} → {2}; {3} → {4}; {5} → {6}; summed and reduced to {7}."), L("计算", "計算", "Working"), date.y, reduce(date.y, true), date.m, reduce(date.m, true), date.d, reduce(date.d, true), life)]),
        section(F(L("生日数 {0}", "生日數 {0}", "Birthday number {0}"), birthday), numberText(birthday)),
        section(F(L("态度数 {0}", "態度數 {0}", "Attitude number {0}"), attitude), F(L("出生月与日相加（{0} + {1}）：别人最先感受到的你。{2}", "出生月與日相加（{0} + {1}）：別人最先感受到的你。{2}", "Month plus day ({0} + {1}): how others first experience you. {2}"), date.m, date.d, numberText(attitude))),
        section(F(L("{0} 年 · 个人年 {1}", "{0} 年 · 個人年 {1}", "{0} · personal year {1}"), year, personal), P(PERSONAL_YEARS[personal]))
      ],
      note: L("采用毕达哥拉斯数字学：年、月、日分别化简后相加，保留 11、22、33 等大师数；个人年为出生月、日与探索年份之和，化简到 1–9。仅供自我反思。", "採用畢達哥拉斯數字學：年、月、日分別化簡後相加，保留 11、22、33 等大師數；個人年為出生月、日與探索年份之和，化簡到 1–9。僅供自我反思。", "Pythagorean numerology: year, month and day are reduced separately and added, keeping the master numbers 11, 22 and 33. The personal year adds birth month, birth day and the chosen year, reduced to 1–9. For reflection only."),
      values: { birthDate: iso(date), year: yearText }
    };
  };

  var cncharLoaded = false;
  // Letters of a name: Latin letters as written, Chinese characters through their Pinyin.
  function nameLetters(name) {
    var letters = "", unknown = [];
    for (var i = 0; i < name.length; i++) {
      var c = name.charAt(i), code = c.charCodeAt(0);
      if (/[A-Za-z]/.test(c)) letters += c.toLowerCase();
      else if (/[àáâäāǎèéêëēěìíîïīǐòóôöōǒùúûüūǔǖǘǚǜ]/.test(c)) letters += "aaaaaaeeeeeeiiiiiioooooouuuuuuuuuu".charAt("àáâäāǎèéêëēěìíîïīǐòóôöōǒùúûüūǔǖǘǚǜ".indexOf(c));
      else if (code >= 0x3400 && code <= 0x9FFF) {
        if (!cncharLoaded) { wuvenCnchar.call(global); cncharLoaded = true; }
        var spelled = global.cnchar.spell(simplified(c), "low", "array");
        spelled = Array.isArray(spelled) ? spelled[0] : spelled;
        if (!spelled || !/^[a-zü]+$/.test(spelled)) unknown.push(c);
        else letters += spelled.replace(/ü/g, "u");
      }
    }
    if (unknown.length) fail(F(L("无法识别「{0}」的读音，请改用拼音填写。", "無法識別「{0}」的讀音，請改用拼音填寫。", "The reading of “{0}” isn't known; please enter the name in Pinyin."), unknown.join("")));
    if (!letters) fail(L("请填写姓名。", "請填寫姓名。", "Enter your name."));
    return letters;
  }
  TOOLS["name-number"] = function (input) {
    var name = text(input, "name", 100);
    if (!name) fail(L("请填写姓名。", "請填寫姓名。", "Enter your name."));
    var date = birthDateInput(input), letters = nameLetters(name);
    var all = 0, vowels = 0, consonants = 0;
    for (var i = 0; i < letters.length; i++) {
      var value = (letters.charCodeAt(i) - 97) % 9 + 1;
      all += value;
      if ("aeiou".indexOf(letters.charAt(i)) >= 0) vowels += value; else consonants += value;
    }
    var expression = reduce(all, true), soul = reduce(vowels, true), persona = reduce(consonants, true), life = lifePath(date);
    var gap = Math.abs(reduce(expression, false) - reduce(life, false));
    return {
      title: F(L("姓名数字 · {0}", "姓名數字 · {0}", "Name numerology · {0}"), expression),
      summary: F(L("表达数 {0} · 内在需要数 {1} · 人格数 {2}", "表達數 {0} · 內在需要數 {1} · 人格數 {2}", "Expression {0} · soul urge {1} · personality {2}"), expression, soul, persona),
      cards: [
        card({ code: "expression-" + expression, symbol: String(expression), title: P(NUMBERS[expression][0]), position: L("表达数", "表達數", "Expression") }),
        card({ code: "soul-" + soul, symbol: String(soul), title: P(NUMBERS[soul][0]), position: L("内在需要数", "內在需要數", "Soul urge") }),
        card({ code: "persona-" + persona, symbol: String(persona), title: P(NUMBERS[persona][0]), position: L("人格数", "人格數", "Personality") })
      ],
      sections: [
        section(F(L("表达数 {0}", "表達數 {0}", "Expression {0}"), expression), F(L("姓名全部字母之和，代表你向外表达的方式。{0}", "姓名全部字母之和，代表你向外表達的方式。{0}", "The sum of every letter: how you express yourself. {0}"), numberText(expression)), [F(L("用于计算的字母：{0}", "用於計算的字母：{0}", "Letters used: {0}"), letters.toUpperCase())]),
        section(F(L("内在需要数 {0}", "內在需要數 {0}", "Soul urge {0}"), soul), F(L("元音字母之和，代表内心真正渴望的东西。{0}", "元音字母之和，代表內心真正渴望的東西。{0}", "The sum of the vowels: what your heart truly wants. {0}"), numberText(soul))),
        section(F(L("人格数 {0}", "人格數 {0}", "Personality {0}"), persona), F(L("辅音字母之和，代表别人眼中的你。{0}", "輔音字母之和，代表別人眼中的你。{0}", "The sum of the consonants: how others see you. {0}"), numberText(persona))),
        section(F(L("与生命数 {0} 对照", "與生命數 {0} 對照", "Beside life path {0}"), life), gap === 0 ? L("表达数与生命数同频：你表达自己的方式与人生方向一致。", "表達數與生命數同頻：你表達自己的方式與人生方向一致。", "Expression and life path match: how you express yourself fits where you are heading.")
          : gap <= 2 ? L("表达数与生命数相近：方向大体一致，只需微调表达方式。", "表達數與生命數相近：方向大體一致，只需微調錶達方式。", "Expression and life path are close: broadly aligned, needing only small adjustments.")
            : L("表达数与生命数差得较远：可以留意想要的与展现出来的之间的落差。", "表達數與生命數差得較遠：可以留意想要的與展現出來的之間的落差。", "Expression and life path are far apart: notice the gap between what you want and what you show."))
      ],
      note: L("采用毕达哥拉斯字母对照（A=1 … I=9，J=1 …）；中文姓名先转为不带声调的拼音再计算，元音取 a、e、i、o、u。仅供自我反思。", "採用畢達哥拉斯字母對照（A=1 … I=9，J=1 …）；中文姓名先轉為不帶聲調的拼音再計算，元音取 a、e、i、o、u。僅供自我反思。", "Uses the Pythagorean letter table (A=1 … I=9, J=1 …). Chinese names are first spelled in toneless Pinyin; vowels are a, e, i, o and u. For reflection only."),
      values: { name: name, birthDate: iso(date) }
    };
  };

  // ---------------------------------------------------------------------------------------------
  // Maya Dreamspell. 26 July 1987 is Kin 34; every February 29 is the uncounted day 0.0 Hunab Ku,
  // so the count skips it.
  // ---------------------------------------------------------------------------------------------
  var MAYA_VERSION = "dreamspell-wuven-five-oracle-20261109-v1";
  var SEALS = [
    [C("红龙", "紅龍", "Red Dragon"), C("滋养 · 诞生 · 存在", "滋養 · 誕生 · 存在", "nurtures · birth · being")], [C("白风", "白風", "White Wind"), C("沟通 · 灵性 · 呼吸", "溝通 · 靈性 · 呼吸", "communicates · spirit · breath")],
    [C("蓝夜", "藍夜", "Blue Night"), C("梦想 · 丰盛 · 直觉", "夢想 · 豐盛 · 直覺", "dreams · abundance · intuition")], [C("黄种子", "黃種子", "Yellow Seed"), C("目标 · 开花 · 觉察", "目標 · 開花 · 覺察", "targets · flowering · awareness")],
    [C("红蛇", "紅蛇", "Red Serpent"), C("存活 · 生命力 · 本能", "存活 · 生命力 · 本能", "survives · life force · instinct")], [C("白世界桥", "白世界橋", "White World-Bridger"), C("平衡 · 放下 · 机会", "平衡 · 放下 · 機會", "equalises · release · opportunity")],
    [C("蓝手", "藍手", "Blue Hand"), C("知晓 · 成就 · 疗愈", "知曉 · 成就 · 療愈", "knows · accomplishment · healing")], [C("黄星星", "黃星星", "Yellow Star"), C("美化 · 优雅 · 艺术", "美化 · 優雅 · 藝術", "beautifies · elegance · art")],
    [C("红月", "紅月", "Red Moon"), C("净化 · 流动 · 宇宙之水", "淨化 · 流動 · 宇宙之水", "purifies · flow · universal water")], [C("白狗", "白狗", "White Dog"), C("爱 · 忠诚 · 心", "愛 · 忠誠 · 心", "loves · loyalty · heart")],
    [C("蓝猴", "藍猴", "Blue Monkey"), C("玩耍 · 幻象 · 魔法", "玩耍 · 幻象 · 魔法", "plays · illusion · magic")], [C("黄人", "黃人", "Yellow Human"), C("影响 · 智慧 · 自由意志", "影響 · 智慧 · 自由意志", "influences · wisdom · free will")],
    [C("红天行者", "紅天行者", "Red Skywalker"), C("探索 · 清醒 · 空间", "探索 · 清醒 · 空間", "explores · wakefulness · space")], [C("白巫师", "白巫師", "White Wizard"), C("魅力 · 接纳 · 永恒", "魅力 · 接納 · 永恆", "enchants · receptivity · timelessness")],
    [C("蓝鹰", "藍鷹", "Blue Eagle"), C("创造 · 心智 · 远见", "創造 · 心智 · 遠見", "creates · mind · vision")], [C("黄战士", "黃戰士", "Yellow Warrior"), C("质疑 · 无畏 · 智能", "質疑 · 無畏 · 智能", "questions · fearlessness · intelligence")],
    [C("红地球", "紅地球", "Red Earth"), C("进化 · 同步 · 导航", "進化 · 同步 · 導航", "evolves · synchronicity · navigation")], [C("白镜", "白鏡", "White Mirror"), C("反映 · 秩序 · 无尽", "反映 · 秩序 · 無盡", "reflects · order · endlessness")],
    [C("蓝风暴", "藍風暴", "Blue Storm"), C("催化 · 能量 · 自我生成", "催化 · 能量 · 自我生成", "catalyses · energy · self-generation")], [C("黄太阳", "黃太陽", "Yellow Sun"), C("启蒙 · 生命 · 宇宙之火", "啟蒙 · 生命 · 宇宙之火", "enlightens · life · universal fire")]
  ];
  var TONES = [
    [C("磁性", "磁性", "Magnetic"), C("统一 · 吸引 · 目的", "統一 · 吸引 · 目的", "unify · attract · purpose")], [C("月亮", "月亮", "Lunar"), C("极化 · 稳定 · 挑战", "極化 · 穩定 · 挑戰", "polarise · stabilise · challenge")],
    [C("电力", "電力", "Electric"), C("启动 · 连结 · 服务", "啟動 · 連結 · 服務", "activate · bond · service")], [C("自我存在", "自我存在", "Self-Existing"), C("定义 · 衡量 · 形式", "定義 · 衡量 · 形式", "define · measure · form")],
    [C("超频", "超頻", "Overtone"), C("赋能 · 指挥 · 光芒", "賦能 · 指揮 · 光芒", "empower · command · radiance")], [C("韵律", "韻律", "Rhythmic"), C("组织 · 平衡 · 平等", "組織 · 平衡 · 平等", "organise · balance · equality")],
    [C("共振", "共振", "Resonant"), C("通道 · 启发 · 调频", "通道 · 啟發 · 調頻", "channel · inspire · attunement")], [C("银河", "銀河", "Galactic"), C("和谐 · 示范 · 正直", "和諧 · 示範 · 正直", "harmonise · model · integrity")],
    [C("太阳", "太陽", "Solar"), C("脉动 · 实现 · 意图", "脈動 · 實現 · 意圖", "pulse · realise · intention")], [C("行星", "行星", "Planetary"), C("完善 · 产出 · 显化", "完善 · 產出 · 顯化", "perfect · produce · manifestation")],
    [C("光谱", "光譜", "Spectral"), C("溶解 · 释放 · 解放", "溶解 · 釋放 · 解放", "dissolve · release · liberation")], [C("水晶", "水晶", "Crystal"), C("奉献 · 普及 · 合作", "奉獻 · 普及 · 合作", "dedicate · universalise · cooperation")],
    [C("宇宙", "宇宙", "Cosmic"), C("持续 · 超越 · 临在", "持續 · 超越 · 臨在", "endure · transcend · presence")]
  ];
  function feb29Before(y, m, d) {
    // Number of February 29ths from 1 March 1 BCE … up to and including the given date.
    var years = m > 2 || (m === 2 && d === 29) ? y : y - 1;
    return Math.floor(years / 4) - Math.floor(years / 100) + Math.floor(years / 400);
  }
  function kinOf(date) {
    var days = (epochDay(date.y, date.m, date.d) - feb29Before(date.y, date.m, date.d)) - (epochDay(1987, 7, 26) - feb29Before(1987, 7, 26));
    return ((33 + days) % 260 + 260) % 260 + 1;
  }
  function kinFrom(seal, tone) {
    for (var k = 1; k <= 260; k++) if ((k - 1) % 20 + 1 === seal && (k - 1) % 13 + 1 === tone) return k;
    return 0;
  }
  function sealTone(kin) { return { seal: (kin - 1) % 20 + 1, tone: (kin - 1) % 13 + 1 }; }
  function position(kin) {
    var st = sealTone(kin);
    return { kin: kin, sealId: st.seal, toneId: st.tone, seal: P(SEALS[st.seal - 1][0]), tone: P(TONES[st.tone - 1][0]) };
  }
  // The five-part oracle: analog (support), occult (hidden), antipode (challenge) and guide.
  function oracle(kin) {
    var st = sealTone(kin), s = st.seal, t = st.tone;
    var analog = (19 - (s % 20) + 20) % 20 || 20, antipode = (s + 10 - 1) % 20 + 1, occult = 21 - s;
    var shift = [0, 12, 4, 16, 8][(t - 1) % 5], guide = (s + shift - 1) % 20 + 1;
    return { support: kinFrom(analog, t), hidden: 261 - kin, challenge: kinFrom(antipode, t), guide: kinFrom(guide, t), occultSeal: occult };
  }
  function mayaDate(input) {
    var date = parseDate(text(input, "birthDate"), L("请选择出生日期。", "請選擇出生日期。", "Choose your date of birth."));
    if (date.y < 1) fail(L("出生日期不正确。", "出生日期不正確。", "The date of birth is not valid."));
    return date;
  }
  TOOLS["maya-personal-profile"] = function (input) {
    var date = mayaDate(input), birthDate = iso(date);
    if (date.m === 2 && date.d === 29) return { birthDate: birthDate, profileVersion: MAYA_VERSION, specialDay: "0.0 Hunab Ku", kin: null, main: null, oracle: null };
    var kin = kinOf(date), o = oracle(kin);
    return {
      birthDate: birthDate, profileVersion: MAYA_VERSION, specialDay: null, kin: kin,
      main: position(kin),
      oracle: { support: position(o.support), hidden: position(o.hidden), challenge: position(o.challenge), guide: position(o.guide) }
    };
  };
  TOOLS["maya-personal"] = function (input) {
    var date = mayaDate(input), phase = text(input, "leapDayPhase"), counted = date;
    if (date.m === 2 && date.d === 29) {
      // 0.0 Hunab Ku: before noon counts with 28 February, from noon with 1 March.
      if (phase !== "before-noon" && phase !== "after-noon") fail(L("2 月 29 日出生需要选择午前或午后。", "2 月 29 日出生需要選擇午前或午後。", "Choose a birth time before or from noon for February 29."));
      counted = phase === "before-noon" ? { y: date.y, m: 2, d: 28 } : { y: date.y, m: 3, d: 1 };
    }
    var kin = kinOf(counted), st = sealTone(kin), o = oracle(kin), challenge = sealTone(o.challenge).seal;
    var main = position(kin);
    var values = { birthDate: iso(date), mayaVersion: MAYA_VERSION };
    if (date.m === 2 && date.d === 29) values.leapDayPhase = phase;
    function part(title, k, role) {
      var p = position(k);
      return section(F("{0} · Kin {1} · {2}{3}", title, k, p.tone, LANG === 2 ? " " + p.seal : p.seal), role, [P(SEALS[p.sealId - 1][1]), P(TONES[p.toneId - 1][1])]);
    }
    return {
      title: F(L("马雅生日印记 · Kin {0}", "馬雅生日印記 · Kin {0}", "Maya birth signature · Kin {0}"), kin),
      summary: F(L("Kin {0} · {1}的{2}", "Kin {0} · {1}的{2}", "Kin {0} · {1} {2}"), kin, main.tone, main.seal),
      cards: [
        card({ code: "tone-" + st.tone, number: st.tone, symbol: String(st.tone), title: P(TONES[st.tone - 1][0]), position: L("银河调性", "銀河調性", "Galactic tone"), keywords: P(TONES[st.tone - 1][1]).split(" · ") }),
        card({ code: "seal-" + st.seal, number: st.seal, symbol: "☉", title: P(SEALS[st.seal - 1][0]), position: L("太阳印记", "太陽印記", "Solar seal"), keywords: P(SEALS[st.seal - 1][1]).split(" · ") }),
        card({ code: "seal-" + challenge, number: challenge, symbol: "◐", title: P(SEALS[challenge - 1][0]), position: L("挑战印记", "挑戰印記", "Challenge seal"), keywords: P(SEALS[challenge - 1][1]).split(" · ") })
      ],
      sections: [
        part(L("主印记", "主印記", "Main"), kin, L("你的核心能量。", "你的核心能量。", "Your core energy.")),
        part(L("支持", "支持", "Support (analog)"), o.support, L("天然的盟友，让你更轻松的力量。", "天然的盟友，讓你更輕鬆的力量。", "A natural ally; the force that makes things easier.")),
        part(L("隐藏", "隱藏", "Hidden (occult)"), o.hidden, L("藏在深处、意想不到的力量。", "藏在深處、意想不到的力量。", "An unexpected force hidden in the depths.")),
        part(L("挑战", "挑戰", "Challenge (antipode)"), o.challenge, L("推动你成长的对立面。", "推動你成長的對立面。", "The opposite that pushes you to grow.")),
        part(L("引导", "引導", "Guide"), o.guide, L("为你指路的更高智慧。", "為你指路的更高智慧。", "The higher wisdom that shows you the way."))
      ],
      note: L("按 Dreamspell 13 月历计算：1987 年 7 月 26 日为 Kin 34，2 月 29 日为不计数的 0.0 Hunab Ku（午前按 2 月 28 日、午后按 3 月 1 日）。支持、隐藏、挑战与引导依五大神谕的规则推出。", "按 Dreamspell 13 月曆計算：1987 年 7 月 26 日為 Kin 34，2 月 29 日為不計數的 0.0 Hunab Ku（午前按 2 月 28 日、午後按 3 月 1 日）。支持、隱藏、挑戰與引導依五大神諭的規則推出。", "Calculated with the Dreamspell count: 26 July 1987 is Kin 34, and 29 February is the uncounted day 0.0 Hunab Ku (before noon it counts with 28 February, from noon with 1 March). Support, hidden, challenge and guide follow the fifth-force oracle rules."),
      values: values
    };
  };
  TOOLS["maya-cards"] = function (input, entropy) {
    var count = text(input, "count") === "1" ? 1 : 3;
    var seed = seedOf(input, entropy), order = shuffled(20, random(Number(seed)));
    var slots = count === 1 ? [C("此刻的印记", "此刻的印記", "The seal for now")] : [C("看见", "看見", "Notice"), C("理解", "理解", "Understand"), C("行动", "行動", "Act")];
    var cards = [], sections = [], names = [];
    for (var i = 0; i < count; i++) {
      var seal = order[i] + 1, data = SEALS[seal - 1];
      cards.push(card({ code: "seal-" + seal, number: seal, symbol: String(seal), title: P(data[0]), position: P(slots[i]), keywords: P(data[1]).split(" · ") }));
      names.push(P(data[0]));
      sections.push(section(F("{0} · {1}", P(slots[i]), P(data[0])), P(data[1]), [F(L("问问自己：今天我可以怎样「{0}」？", "問問自己：今天我可以怎樣「{0}」？", "Ask yourself: how could I “{0}” today?"), P(data[1]).split(" · ")[0])]));
    }
    return {
      title: F(L("马雅印记牌 · {0}", "馬雅印記牌 · {0}", "Maya seal cards · {0}"), join(names, " · ")),
      summary: join(names, " · "),
      cards: cards, sections: sections,
      note: L("从二十个太阳印记中随机抽取，不重复。每个印记列出它的行动、力量与本质。", "從二十個太陽印記中隨機抽取，不重複。每個印記列出它的行動、力量與本質。", "Drawn at random from the twenty solar seals, without repeats. Each seal shows its action, power and essence."),
      values: { count: String(count), question: text(input, "question", 500), seed: seed }
    };
  };

  // ---------------------------------------------------------------------------------------------
  // Self-reflection quizzes: six questions, four answers scored 0–3, three dimensions of two
  // questions each (0–6). An empty request lists the quizzes; quizId plus answers scores one.
  // ---------------------------------------------------------------------------------------------
  var QUIZ_CHOICES = [C("很少这样", "很少這樣", "Rarely"), C("有时这样", "有時這樣", "Sometimes"), C("经常这样", "經常這樣", "Often"), C("几乎总是", "幾乎總是", "Almost always")];
  // Each dimension: id, label, and explanations for a low (0–2), middle (3–4) and high (5–6) score.
  var QUIZZES = [
    { id: "rest-rhythm", title: C("休息节奏", "休息節奏", "Rest rhythm"), subtitle: C("看看你现在的电量", "看看你現在的電量", "How charged are you right now?"),
      description: C("六个问题，从身体、心思与边界三方面，看看你最近休息得怎么样。", "六個問題，從身體、心思與邊界三方面，看看你最近休息得怎麼樣。", "Six questions on body, mind and boundaries: how well have you been resting lately?"),
      frame: C("回想最近两周的自己，选最接近的一项。", "回想最近兩週的自己，選最接近的一項。", "Think of the last two weeks and choose the closest answer."),
      suggestion: C("选一个分数最低的维度，今天做一件十分钟内能完成的小事：早点关灯、伸展五分钟，或者说一次「这次不行」。", "選一個分數最低的維度，今天做一件十分鐘內能完成的小事：早點關燈、伸展五分鐘，或者說一次「這次不行」。", "Pick your lowest dimension and do one ten-minute thing today: lights out earlier, five minutes of stretching, or one honest “not this time”."),
      dimensions: [
        ["body", C("身体信号", "身體信號", "Body signals"), [C("身体在发出提醒，却不太被听见；先从睡眠和吃饭开始照顾。", "身體在發出提醒，卻不太被聽見；先從睡眠和吃飯開始照顧。", "Your body is signalling but not being heard; start with sleep and meals."), C("你有时会照顾身体的需要，再规律一点会更好。", "你有時會照顧身體的需要，再規律一點會更好。", "You sometimes tend your body's needs; a little more regularity would help."), C("你能听见身体的声音，并及时回应。", "你能聽見身體的聲音，並及時回應。", "You hear your body and respond in time.")]],
        ["mind", C("心理余量", "心理餘量", "Mental room"), [C("脑子很少真正停下来，余量不多；给自己留一点空白。", "腦子很少真正停下來，餘量不多；給自己留一點空白。", "Your mind rarely stops and has little room left; leave yourself some blank space."), C("你有一些余量，但在忙碌时容易被占满。", "你有一些餘量，但在忙碌時容易被佔滿。", "You have some room, though busy days fill it quickly."), C("你的心里还有余地，能从容面对小意外。", "你的心裡還有餘地，能從容面對小意外。", "You have room inside and meet small surprises calmly.")]],
        ["boundary", C("边界", "邊界", "Boundaries"), [C("你常常先照顾别人的需要；练习说一次「我需要想想」。", "你常常先照顧別人的需要；練習說一次「我需要想想」。", "You often put others' needs first; practise saying “let me think about it” once."), C("你在部分场合能守住自己的时间。", "你在部分場合能守住自己的時間。", "You can protect your time in some situations."), C("你能按自己的状态安排答应与拒绝。", "你能按自己的狀態安排答應與拒絕。", "You say yes and no according to how you really are.")]]
      ],
      questions: [
        ["body", C("醒来时，我觉得自己睡够了。", "醒來時，我覺得自己睡夠了。", "When I wake up, I feel I've slept enough.")],
        ["body", C("我会留意肩颈、呼吸或胃口的变化，并照顾它。", "我會留意肩頸、呼吸或胃口的變化，並照顧它。", "I notice changes in my shoulders, breathing or appetite, and look after them.")],
        ["mind", C("做完一件事后，我能让脑子真正停下来。", "做完一件事後，我能讓腦子真正停下來。", "After finishing a task, I can let my mind truly stop.")],
        ["mind", C("遇到突发的小事，我还有余力从容应对。", "遇到突發的小事，我還有餘力從容應對。", "When something small comes up, I still have room to handle it calmly.")],
        ["boundary", C("别人请我帮忙时，我会按自己的状态决定答不答应。", "別人請我幫忙時，我會按自己的狀態決定答不答應。", "When someone asks for help, I decide based on how I really am.")],
        ["boundary", C("我会为自己留出不被打扰的时间。", "我會為自己留出不被打擾的時間。", "I set aside time for myself without interruptions.")]
      ] },
    { id: "connection-style", title: C("连结方式", "連結方式", "How you connect"), subtitle: C("你在关系里的样子", "你在關係裡的樣子", "You in your relationships"),
      description: C("六个问题，看看你在表达、倾听与空间三方面的连结方式。", "六個問題，看看你在表達、傾聽與空間三方面的連結方式。", "Six questions on expressing, listening and space: how do you connect with others?"),
      frame: C("想想你和亲近的人相处时的样子，选最接近的一项。", "想想你和親近的人相處時的樣子，選最接近的一項。", "Think of how you are with people close to you and choose the closest answer."),
      suggestion: C("这周找一段对话，刻意练习分数最低的那一项，然后留意对方的反应。", "這週找一段對話，刻意練習分數最低的那一項，然後留意對方的反應。", "This week, pick one conversation to practise your lowest dimension on purpose, and notice how the other person responds."),
      dimensions: [
        ["express", C("表达", "表達", "Expressing"), [C("你较少说出自己的需要；试着用「我希望……」开头说一句话。", "你較少說出自己的需要；試著用「我希望……」開頭說一句話。", "You seldom voice your needs; try one sentence beginning “I'd like…”."), C("你能表达一部分感受，在重要的事上还有些保留。", "你能表達一部分感受，在重要的事上還有些保留。", "You share some feelings but hold back on what matters most."), C("你能清楚、坦然地说出自己的需要。", "你能清楚、坦然地說出自己的需要。", "You say what you need clearly and openly.")]],
        ["listen", C("倾听", "傾聽", "Listening"), [C("你常急着回应或给建议；下次先多问一句「然后呢？」", "你常急著回應或給建議；下次先多問一句「然後呢？」", "You often rush to reply or advise; next time ask “and then?” first."), C("你大多时候愿意倾听，忙的时候容易分心。", "你大多時候願意傾聽，忙的時候容易分心。", "You usually listen, though you drift when busy."), C("你能先听完，再关心对方的感受。", "你能先聽完，再關心對方的感受。", "You listen fully and care about how the other person feels.")]],
        ["space", C("空间", "空間", "Space"), [C("你在关系里不太容易放松；给彼此一点各自的时间。", "你在關係裡不太容易放鬆；給彼此一點各自的時間。", "It's hard for you to relax in relationships; give each other some time apart."), C("你能接受一些差异，但分歧大时会不安。", "你能接受一些差異，但分歧大時會不安。", "You accept some differences but big disagreements unsettle you."), C("你能在亲近里保有自我，也尊重对方的不同。", "你能在親近裡保有自我，也尊重對方的不同。", "You stay yourself in closeness and respect the other's differences.")]]
      ],
      questions: [
        ["express", C("我能直接说出自己的需要。", "我能直接說出自己的需要。", "I can say what I need directly.")],
        ["express", C("不开心时，我会让亲近的人知道。", "不開心時，我會讓親近的人知道。", "When I'm upset, I let the people close to me know.")],
        ["listen", C("别人说话时，我能先听完再回应。", "別人說話時，我能先聽完再回應。", "When others talk, I hear them out before replying.")],
        ["listen", C("我会问对方的感受，而不只是给建议。", "我會問對方的感受，而不只是給建議。", "I ask about the other person's feelings, not only give advice.")],
        ["space", C("在关系里，我也能自在地独处。", "在關係裡，我也能自在地獨處。", "In a relationship I'm still comfortable being on my own.")],
        ["space", C("我能接受对方和我想法不同。", "我能接受對方和我想法不同。", "I can accept that the other person thinks differently.")]
      ] },
    { id: "decision-compass", title: C("决策罗盘", "決策羅盤", "Decision compass"), subtitle: C("你靠什么做决定", "你靠什麼做決定", "What guides your choices"),
      description: C("六个问题，看看直觉、理性与价值三根指针，哪一根你用得最多。", "六個問題，看看直覺、理性與價值三根指針，哪一根你用得最多。", "Six questions on intuition, reason and values: which needle do you use most?"),
      frame: C("想想最近做过的几个决定，选最接近的一项。", "想想最近做過的幾個決定，選最接近的一項。", "Think of a few recent decisions and choose the closest answer."),
      suggestion: C("下次做决定时，刻意用一次分数最低的那根指针，看看会不会有新的发现。", "下次做決定時，刻意用一次分數最低的那根指針，看看會不會有新的發現。", "Next time you decide something, deliberately use your lowest needle once and see what you discover."),
      dimensions: [
        ["intuition", C("直觉", "直覺", "Intuition"), [C("你较少参考第一感觉；可以在决定前先安静一分钟，听听它。", "你較少參考第一感覺；可以在決定前先安靜一分鐘，聽聽它。", "You rarely consult your first feeling; take a quiet minute before deciding and listen to it."), C("你会参考直觉，但不太确定能否信任它。", "你會參考直覺，但不太確定能否信任它。", "You consult intuition but aren't sure you can trust it."), C("你很熟悉自己的直觉，并愿意听从它。", "你很熟悉自己的直覺，並願意聽從它。", "You know your intuition well and are willing to follow it.")]],
        ["reason", C("理性", "理性", "Reason"), [C("你很少系统地比较选项；试着列一张简单的利弊表。", "你很少系統地比較選項；試著列一張簡單的利弊表。", "You seldom compare options systematically; try a simple pros-and-cons list."), C("你会做一些分析，时间紧时容易跳过。", "你會做一些分析，時間緊時容易跳過。", "You do some analysis but skip it when pressed for time."), C("你习惯收集信息、比较利弊后再决定。", "你習慣收集資訊、比較利弊後再決定。", "You gather information and weigh pros and cons before deciding.")]],
        ["values", C("价值", "價值", "Values"), [C("你的决定常受别人的期待影响；问问自己「我在乎的是什么」。", "你的決定常受別人的期待影響；問問自己「我在乎的是什麼」。", "Your decisions often follow others' expectations; ask yourself what you care about."), C("你会考虑自己的原则，有时也会妥协。", "你會考慮自己的原則，有時也會妥協。", "You consider your principles, though you sometimes compromise."), C("你能按自己在乎的事做选择。", "你能按自己在乎的事做選擇。", "You choose according to what you care about.")]]
      ],
      questions: [
        ["intuition", C("做决定时，我会留意自己的第一感觉。", "做決定時，我會留意自己的第一感覺。", "When deciding, I pay attention to my first feeling.")],
        ["intuition", C("身体的感受（紧张或放松）会影响我的选择。", "身體的感受（緊張或放鬆）會影響我的選擇。", "How my body feels, tense or relaxed, shapes my choice.")],
        ["reason", C("我会列出各个选项的利弊。", "我會列出各個選項的利弊。", "I list the pros and cons of each option.")],
        ["reason", C("我会找资料或请教有经验的人。", "我會找資料或請教有經驗的人。", "I look things up or ask someone with experience.")],
        ["values", C("我会问自己：这个选择符合我在乎的事吗？", "我會問自己：這個選擇符合我在乎的事嗎？", "I ask myself whether the choice fits what I care about.")],
        ["values", C("即使别人不理解，我也能按自己的原则选。", "即使別人不理解，我也能按自己的原則選。", "I can choose by my own principles even if others don't understand.")]
      ] }
  ];
  function quizDefinition(quiz) {
    var questions = [];
    for (var i = 0; i < quiz.questions.length; i++) questions.push({ text: P(quiz.questions[i][1]), dimension: quiz.questions[i][0] });
    var dimensions = [];
    for (var d = 0; d < quiz.dimensions.length; d++) dimensions.push({ id: quiz.dimensions[d][0], label: P(quiz.dimensions[d][1]) });
    return {
      id: quiz.id, title: P(quiz.title), subtitle: P(quiz.subtitle), description: P(quiz.description), frame: P(quiz.frame),
      suggestion: P(quiz.suggestion), questions: questions, choices: QUIZ_CHOICES.map(P), dimensions: dimensions
    };
  }
  TOOLS.quiz = function (input) {
    var quizId = text(input, "quizId");
    if (!quizId) {
      var list = [];
      for (var q = 0; q < QUIZZES.length; q++) list.push(quizDefinition(QUIZZES[q]));
      return { definitions: list };
    }
    var quiz = null;
    for (var i = 0; i < QUIZZES.length; i++) if (QUIZZES[i].id === quizId) quiz = QUIZZES[i];
    if (!quiz) fail(L("没有找到这份问卷。", "沒有找到這份問卷。", "That quiz was not found."));
    var answers = input.answers;
    if (!Array.isArray(answers) || answers.length !== quiz.questions.length) fail(L("请回答全部问题。", "請回答全部問題。", "Answer every question."));
    var scores = {};
    for (var a = 0; a < answers.length; a++) {
      var value = answers[a];
      if (value !== 0 && value !== 1 && value !== 2 && value !== 3) fail(L("答案不正确。", "答案不正確。", "An answer is not valid."));
      scores[quiz.questions[a][0]] = (scores[quiz.questions[a][0]] || 0) + value;
    }
    var dimensions = [], high = null, low = null;
    for (var d = 0; d < quiz.dimensions.length; d++) {
      var dim = quiz.dimensions[d], score = scores[dim[0]] || 0, max = 0;
      for (var k = 0; k < quiz.questions.length; k++) if (quiz.questions[k][0] === dim[0]) max += 3;
      var level = score * 3 <= max ? 0 : score * 6 <= max * 4 + 1 ? 1 : 2;
      var item = { id: dim[0], label: P(dim[1]), score: score, maxScore: max, level: ["low", "middle", "high"][level], explanation: P(dim[2][level]) };
      dimensions.push(item);
      if (!high || score > high.score) high = item;
      if (!low || score < low.score) low = item;
    }
    var headline = quiz.id === "rest-rhythm"
      ? (low.score >= 5 ? L("电量充足", "電量充足", "Well charged") : F(L("先照顾「{0}」", "先照顧「{0}」", "Start with “{0}”"), low.label))
      : quiz.id === "connection-style" ? F(L("你的长处是「{0}」", "你的長處是「{0}」", "Your strength is “{0}”"), high.label)
        : F(L("你最常用的指针是「{0}」", "你最常用的指針是「{0}」", "Your most-used needle is “{0}”"), high.label);
    var summary = high.score === low.score
      ? L("三个维度的分数接近，可以按自己的节奏同时照顾。", "三個維度的分數接近，可以按自己的節奏同時照顧。", "Your three dimensions score about the same; tend to them together at your own pace.")
      : F(L("「{0}」得分最高（{1}/{2}），「{3}」得分最低（{4}/{5}）。", "「{0}」得分最高（{1}/{2}），「{3}」得分最低（{4}/{5}）。", "“{0}” scores highest ({1}/{2}) and “{3}” lowest ({4}/{5})."), high.label, high.score, high.maxScore, low.label, low.score, low.maxScore);
    return {
      definition: quizDefinition(quiz),
      result: {
        quizId: quiz.id, headline: headline, summary: summary, dimensions: dimensions,
        scoringNote: L("每题按选项从左到右计 0–3 分，每个维度两题，满分 6 分：0–2 分偏低，3–4 分中等，5–6 分较高。这是自我反思的工具，不是诊断。", "每題按選項從左到右計 0–3 分，每個維度兩題，滿分 6 分：0–2 分偏低，3–4 分中等，5–6 分較高。這是自我反思的工具，不是診斷。", "Each answer scores 0–3 from first to last; each dimension has two questions, up to 6 points: 0–2 low, 3–4 middle, 5–6 high. A tool for reflection, not a diagnosis.")
      }
    };
  };

  // ---------------------------------------------------------------------------------------------
  // Entry point: runJson(toolId, inputJson, entropy) returns {"success":true,"result":…} or
  // {"success":false,"error":…}. Unknown tools, bad JSON and thrown errors all become failures.
  // ---------------------------------------------------------------------------------------------
  function runJson(toolId, inputJson, entropy) {
    var input;
    LANG = 0;
    try {
      input = JSON.parse(String(inputJson || "{}"));
    } catch (badJson) {
      return JSON.stringify({ success: false, error: "填写的内容格式不正确。" });
    }
    if (input === null || typeof input !== "object" || Array.isArray(input)) input = {};
    var locale = typeof input.locale === "string" ? input.locale : "zh-CN";
    LANG = locale === "zh-TW" || locale === "zh-HK" ? 1 : locale.indexOf("en") === 0 ? 2 : 0;
    var tool = String(toolId || "").replace(/^legacy:/, "");
    var seed = Number(entropy);
    if (!(seed >= 0 && seed <= 4294967295)) seed = Math.floor(Math.random() * 4294967296);
    try {
      if (!own(TOOLS, tool)) fail(L("这个工具暂不可用。", "這個工具暫不可用。", "This tool isn't available."));
      return JSON.stringify({ success: true, result: TOOLS[tool](input, Math.floor(seed)) });
    } catch (problem) {
      var message = problem && problem.wuven ? problem.message : L("这次未能得到结果，请检查资料后再试。", "這次未能得到結果，請檢查資料後再試。", "We couldn't complete this result. Check your entries and try again.");
      return JSON.stringify({ success: false, error: message });
    }
  }

  return { runJson: runJson, tools: function () { return Object.keys(TOOLS); } };
})(this);
