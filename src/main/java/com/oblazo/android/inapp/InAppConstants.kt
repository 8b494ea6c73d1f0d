/*
 * Supplies constants for showing HTML content: a MIME type with charset, an encoding name, and a
 * script. The script drives slideshow and carousel markup and forwards clicks and form submissions
 * to a host object named InAppOblazoInterface, which it calls but does not define. It picks its
 * mode by whether an element with id ind_carouselOverlapContainer exists: a rotating overlap
 * carousel, or a plain slideshow with dot indicators. In both modes a timer moves the content,
 * swipes or drags move it too, and short taps are forwarded as clicks.
 */
package com.oblazo.android.inapp

/**
 * Slideshow indexes are 1-based: showSlides shows element slideIndex-1, wraps any index above the
 * slide count to 1, and wraps any index below 1 to the count. Example with three slides and no
 * partial item: slideIndex starts at 0, so the first showSlides call sets it to 3 and shows the
 * last slide. The timer then moves it to 4, which wraps to 1. When a partial item exists, the
 * index starts at 1 and the first slide is shown.
 */
internal class InAppConstants {
    /**
     * In SCRIPT, a press and release that moves under 6 pixels on both axes counts as a tap. A tap
     * clicks the first child of the current slide, or the main overlap view in carousel mode. In
     * the slideshow, a larger move released left of its start goes to the next slide, and any
     * other release goes to the previous one. After a move, the 10000 ms timer is restarted so it
     * does not fire right after the user's move.
     */
    companion object {
        val html: String = ""
        /**
         * MIME type naming HTML with a UTF-8 charset, kept separate from the bare encoding name
         * below.
         */
        val MIME_TYPE_INFO: String = "text/html; charset=utf-8"
        val UTF8: String = "utf8"
        /**
         * trimIndent only drops the leading blank line here, since the script lines start at
         * column zero. In the overlap carousel, shiftLeft or shiftRight rotates imageList one
         * place, and each item is repainted with the image at its index as a cover background.
         * InAppOblazo.submit reads each listed input by id prefix. Text, number and select inputs
         * give one value, checkboxes give an array of checked values, and radios give the last
         * checked value. Only truthy values enter the form object, and the host is called with
         * three JSON strings even when the form is missing.
         */
        val SCRIPT: String = """
        <script>
          
const docIframe = document;
const isPartial = docIframe.getElementsByClassName('ind_slideshow-item-partial').length > 0;

let slideIndex = isPartial ? 1 : 0;
const delta = 6;

const timeSlide = 10000;

const slider = document.querySelector('.ind_slider-container-actions');

const sliderTotal = document.getElementsByClassName('ind_slideshow-item').length ? document.getElementsByClassName('ind_slideshow-item').length : document.getElementsByClassName('ind_slideshow-carousel-item').length;
const slides = document.getElementsByClassName('ind_slideshow-item').length ? document.getElementsByClassName('ind_slideshow-item') : document.getElementsByClassName('ind_slideshow-carousel-item');

let interval = setInterval(() => {
  newSlide();
}, timeSlide);

let imageList = document.getElementsByClassName('indCOImages');
setImagesCarouselOverLap();

const height = document.body.clientHeight;
const width = document.body.clientWidth;

if (document.getElementById('ind_carouselOverlapLeftView')) document.getElementById('ind_carouselOverlapLeftView').style.height = (height-20) + 'px';
if (document.getElementById('ind_carouselOverlapLRightView')) document.getElementById('ind_carouselOverlapLRightView').style.height = (height-20) + 'px';
if (document.getElementById('ind_carouselOverlapLMainView')) document.getElementById('ind_carouselOverlapLMainView').style.height = height + 'px';
if (document.getElementById('ind_carouselOverlapLMainView')) document.getElementById('ind_carouselOverlapLMainView').style.width = width + 'px';

function setImagesCarouselOverLap() {
  const slides = document.getElementsByClassName('ind_slideshow-carousel-item');
  for (i = 0; i < slides.length; i++) {
    if (imageList[i]) {
      slides[i].style.backgroundImage = 'url(\"'+imageList[i].src+'\")';
      slides[i].style.backgroundSize = 'cover';
    }
  }
  if (slides && slides[1]) slides[1].onclick = imageList[1].onclick;
}

function shiftRight() {
  const newArr = new Array(imageList.length);
  for (let i = 0; i < imageList.length; i++) {
    if (i == 0) {
      newArr[i] = imageList[imageList.length-1];
    } else {
      newArr[i] = imageList[i-1];
    }
  }
  imageList = newArr;
}

function shiftLeft() {
  const newArr = new Array(imageList.length);
  for (let i = 0; i < imageList.length; i++) {
    if (i+1 == imageList.length) {
      newArr[i] = imageList[0];
    } else {
      newArr[i] = imageList[i+1];
    }
  }
  imageList = newArr;
}
const carouselOverlap = document.getElementById('ind_carouselOverlapContainer');
const ind_carouselOverlapLMainView = document.getElementById('ind_carouselOverlapLMainView');

showSlides(slideIndex);

let startMove = null;
let startMoveY = null;

if (slider && !carouselOverlap) {
  slider.addEventListener('touchstart', handleStart, false);
  slider.addEventListener('touchend', handleEnd, false);
  slider.addEventListener('mousedown', mouseStart);
  slider.addEventListener('mouseup', mouseEnd);
} else if (carouselOverlap && ind_carouselOverlapLMainView) {
  ind_carouselOverlapLMainView.addEventListener('touchstart', handleStart, false);
  ind_carouselOverlapLMainView.addEventListener('touchend', handleEnd, false);
  ind_carouselOverlapLMainView.addEventListener('mousedown', mouseStart);
  ind_carouselOverlapLMainView.addEventListener('mouseup', mouseEnd);
}


function mouseStart(evt) {
  evt.preventDefault();
  startMove = evt.clientX;
  startMoveY = evt.clientY;
}

function mouseEnd(evt) {
  evt.preventDefault();
  const endMove = evt.clientX;
  const endMoveY = evt.clientY;
  setEndMove(endMove, endMoveY);
}

function handleStart(evt) {
  evt.preventDefault();
  startMove = evt.touches[0].clientX;
  startMoveY = evt.touches[0].clientY;
}
function handleEnd(evt) {
  evt.preventDefault();
  const endMove = evt.changedTouches[0].pageX;
  const endMoveY = evt.changedTouches[0].pageY;
  setEndMove(endMove, endMoveY);
}

function setEndMove(endMove, endMoveY) {
  const diffX = Math.abs(endMove - startMove);
  const diffY = Math.abs(endMoveY - startMoveY);

  if (!carouselOverlap && diffX < delta && diffY < delta) {
    slides[slideIndex-1].children[0].click();
  } else if (carouselOverlap && diffX < delta && diffY < delta) {
    if (ind_carouselOverlapLMainView) ind_carouselOverlapLMainView.click();
  } else {
    if (startMove != null) {
      if (startMove > endMove) {
        if (carouselOverlap) {
          slideIndex = -1;
        } else {
          slideIndex++;
          if (slideIndex > sliderTotal) {
            slideIndex = 1;
          }
        }
      } else {
        if (carouselOverlap) {
          if (startMove == endMove) {
            slideIndex = 0;
          } else {
            slideIndex = 1;
          }
        } else {
          if (slideIndex == 0) {
            slideIndex = sliderTotal;
          } else {
            slideIndex--;
          }
        }
      }
      showSlides(slideIndex);
      setNewInterval();
    }
  }
}

function plusSlides(n) {
  const carouselOverlap = document.getElementById('ind_carouselOverlapContainer');
  if (carouselOverlap) {
    showSlides(n == 1 ? -1: 1);
  } else {
    showSlides(slideIndex += n);
  }
  setNewInterval();
}

function currentSlide(n) {
  showSlides(slideIndex = n);
}

function setNewInterval() {
  clearInterval(interval);
  interval = setInterval(() => {
    plusSlides(1);
  }, timeSlide);
}

function newSlide() {
  slideIndex++;
  if (slideIndex > sliderTotal) {
    slideIndex = 1;
  }
  showSlides(slideIndex);
}

function showSlides(n) {
  let i;
  const carouselOverlap = document.getElementById('ind_carouselOverlapContainer');
  if (carouselOverlap) {
    if (n < 0) {
      shiftLeft();
    } else if (n > 0) {
      shiftRight();
    }
    setImagesCarouselOverLap();
  } else {
    const slides = document.getElementsByClassName('ind_slideshow-item');
    const dots = document.getElementsByClassName('ind_dot');
    if (n > slides.length) {
      slideIndex = 1;
    }
    if (n < 1) {
      slideIndex = slides.length;
    }
    for (i = 0; i < slides.length; i++) {
      slides[i].style.display = 'none';
    }
    for (i = 0; i < dots.length; i++) {
      dots[i].className = dots[i].className.replace(' active', '');
    }
    if (slides[slideIndex-1]) {
      slides[slideIndex-1].style.display = 'block';
    }
    if (dots[slideIndex-1]) dots[slideIndex-1].className += ' active';
  }
}

const InAppOblazo = {};
InAppOblazo.onClick = (action) => {
  InAppOblazoInterface.onClick(action);
};
InAppOblazo.submit = (formOptions) => {
  const jsonForm = {};
  const jsonCustomer = {};
  const form = document.querySelector('[id=\"'+formOptions.formId+'\"]');
  if (form) {
    formOptions.inputs.forEach((el) => {
      let value;
      if (el.type === 'text' || el.type === 'number') {
        if (form && form.querySelector('input[id^=\"'+el.id+'\"]')) {
          value = form.querySelector('input[id^=\"'+el.id+'\"]').value;
        }
      }
      if (el.type === 'checkbox') {
        if (form && form.querySelectorAll('input[id^=\"'+el.id +'\"]')) {
          const values = form.querySelectorAll('input[id^=\"'+el.id +'\"]');
          var valuesChecked = [];
          for (var i = 0; i < values.length; i++) {
            if (values[i].checked) {
              valuesChecked.push(values[i].value);
            }
          }
          value = valuesChecked;
        }
      }
      if (el.type === 'radio') {
        if (form && form.querySelectorAll('input[id^=\"'+el.id +'\"]')) {
          const values = form.querySelectorAll('input[id^=\"'+el.id +'\"]');
          var valuesChecked;
          for (var i = 0; i < values.length; i++) {
            if (values[i].checked) {
              valuesChecked = values[i].value;
            }
          }
          value = valuesChecked;
        }
      }
      if (el.type === 'select') {
        if (form && form.querySelector('select[id^=\"'+el.id+'\"]')) {
          value = form.querySelector('select[id^=\"'+el.id+'\"]').value;
        }
      }
      if (value) jsonForm[el.id] = value;
      if (el.sendToCustomer) jsonCustomer[el.id] = value;
    });
  }
  InAppOblazoInterface.submit(JSON.stringify(formOptions), JSON.stringify(jsonForm), JSON.stringify(jsonCustomer));
};

   </script>""".trimIndent()
    }
}
