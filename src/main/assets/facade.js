// The facade at an entrance: the outline edge nearest the entrance point and the bearing along it,
// in degrees clockwise from north. Distances use a flat approximation, fine at street scale.
var Facade = (function () {
  function metres(lat, lon, origin) {
    return [(lon - origin[1]) * 111320 * Math.cos(origin[0] * Math.PI / 180), (lat - origin[0]) * 110540];
  }
  function nearest(outline, lat, lon) {
    var best = null;
    for (var i = 0; i < outline.length; i++) {
      var a = outline[i], b = outline[(i + 1) % outline.length];
      var p = metres(lat, lon, a), q = metres(b[0], b[1], a);
      var length2 = q[0] * q[0] + q[1] * q[1];
      var t = length2 ? Math.max(0, Math.min(1, (p[0] * q[0] + p[1] * q[1]) / length2)) : 0;
      var distance = Math.hypot(p[0] - t * q[0], p[1] - t * q[1]);
      if (!best || distance < best.distance_m) {
        best = { edge: [a, b], bearing_deg: (Math.atan2(q[0], q[1]) * 180 / Math.PI + 360) % 360, distance_m: Math.round(distance * 10) / 10 };
      }
    }
    return best;
  }
  return { nearest: nearest };
})();
