// Splits the page into screen-high pages and reports them to the app through window.Android:
// setPage(total) and setCurrentPage(index). The app moves with nextPage(), prevPage() and
// jumpToPage(index); window.nowt_subpager holds the state.
(function () {
  var pager = {
    current: 0,
    height: function () {
      return window.innerHeight || document.documentElement.clientHeight || 1;
    },
    count: function () {
      return Math.max(1, Math.ceil(document.body.scrollHeight / pager.height()));
    },
    show: function (index) {
      var total = pager.count();
      pager.current = Math.max(0, Math.min(index, total - 1));
      window.scrollTo(0, pager.current * pager.height());
      if (window.Android) {
        Android.setPage(total);
        Android.setCurrentPage(pager.current);
      }
    }
  };
  window.nowt_subpager = pager;
  window.nextPage = function () { pager.show(pager.current + 1); };
  window.prevPage = function () { pager.show(pager.current - 1); };
  window.jumpToPage = function (index) { pager.show(index); };
  window.addEventListener('load', function () {
    var content = document.getElementById('content');
    if (content) {
      content.style.visibility = 'visible';
    }
    pager.show(0);
  });
})();
