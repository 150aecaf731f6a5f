/*
 * Lists the interfaces the public-transport accessor can call; its GetURIStart maps each constant
 * to the identically spelled interface name, so a new constant also needs a branch there or the
 * URL carries an empty interface name.
 */
package com.norvato.emap.lbs;

public enum PublicTransportServiceInterface {
	   GetAirlineRoutesByStationID,
	   GetCityList,
	   GetCompanyByCategory,									 	//根據Category取得公車地區名或客運視窗訂票系統ID清單
	   GetEBusInfo,							//利用路線編號加車站編號取得該路線到達此車站的交通資訊(適用於有提供電子站牌資訊之公車業者路線)
	   GetPublicTransportRouting,
	   GetRoutesByKeyword,												//給予關鍵字以搜尋運輸路線
	   GetRoutesByStationID,							//給定車站編號以找出所有經過此站的公共運輸路線,亦可一併取得電子站牌資訊
	   GetRoutesByTwoStations,				//根據Category，給定起點車站代碼與迄點車站代碼以及出發、到達時段，查詢[火車、台灣好行、國道客運]路線班次資訊
	   GetRoutePathInfoByRouteID,
       GetRouteTimeInfoByRouteID,
       GetRouteTimeTableByRouteID,
       GetStationsByCategory,
       GetStationsByLoc,
       GetStationsByKeyword,
       GetTicketFeeByTwoStations;
}
